/*
 * Builds the process-wide state at startup and lets other classes reach it through the static
 * instance field. onCreate publishes the instance first. It then resolves the market flag, fills
 * AppInfo with version data kept in preferences, and creates the shared thread pool, the image
 * caches and the Volley queue. File, screen and crash setup run after that. The old-database check
 * runs synchronously. Deleting old data and pausing downloads are queued on executorService, so
 * initGlobalFields must run before them. Most flags are plain public fields that any caller can
 * change.
 */
package com.bravano.vvportal;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.logs.CrashHandler;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.image.ImageDiskCache;
import com.bravano.vvportal.tools.image.ImageMemoryCache;
import com.bravano.vvportal.tools.image.ImageVolleyCache;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.network.VVPRequestString;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 记载了App会用到的全局性数据
 * 
 */
public final class MyApplication extends Application {

	/**
	 * Assigned at the start of onCreate and null before that, so static access must come after the
	 * application has been created.
	 */
	public static MyApplication instance;
	/**
	 * Cached pool created in initGlobalFields and shared with AlipayWorker for background work:
	 * idle threads are reused and new ones are started on demand.
	 */
	public ExecutorService executorService;
	public boolean inViewer = false;// 标识当前是否处于阅读器界面
	public int inViewerBookId = -1;// 标识进入该书的阅读器时的id
	public boolean appNotSleep = false;// app不休眠，阅读器常亮，没网不弹框
	
	public boolean forceGetService = false;//强制取得数据
	
	public boolean viewerLoginClickFlag = false;//阅读器内部是否点击过登录只用于切换账号操作
	public boolean viewerLoginSuccess = false;//阅读器内部是否登录成功
	public boolean viewerPayClickFlag = false;//阅读器内部是否点击过购买
	public boolean viewerPaySuccess = false;//阅读器内部是否购买成功
	public int viewerPayId = -1;
	public boolean viewerCollBookSuccess = false;//阅读器内部是否获取当前收藏书籍信息成功
	public int viewerCollBookId = -1;

	/**
	 * Resolved once by initMarketFlag: from preferences, else from the APK, else "1".
	 */
	public String marketFlag;
	
	public boolean requestSSL;// 是否使用https方式请求

	public AppInfo appInfo;
	public Member member;

	// VVP响应时间监控
	public long serverTime;// 服务器响应时间
	public int clickAbleTime;// 2次点击的响应间隔

	public float mXdpi;// 水平方向每英寸有多少像素
	public float mYdpi;// 垂直方向每英寸有多少像素
	public float mXdp;// 水平像素点转成dp
	public float mYdp;// 垂直像素点转成dp
	public float density;
	public double channelSmallWidth;
	public double channelNormalWidth;
	public int densityDpi;
	public int windowShortPixels;
	public int windowLongPixels;

	public boolean isPad;// 是否是平板

	/**
	 * RecommendFragment或者HomeFragment刷新中
	 */
	public boolean recOrHomePageRefreshing;
	
	/**
	 * 是否已经检查过移动网络下载
	 */
	public boolean mobileDownloadChecked;
	
	/**
	 * 是否在移动网络下下载
	 */
	public boolean mobileDownload;
	
	/**
	 * 是否不提示无网络环境对话框
	 */
	public boolean notShowNoWifiDialog;

	/**
	 * 全局标识图片的下载实现类
	 */
	public ImageLoader mImageLoader;

	/**
	 * 全局图片缓存 内存缓存
	 * 
	 */
	public ImageMemoryCache mMemoryCache;

	/**
	 * 全局图片缓存 磁盘缓存
	 */
	public ImageDiskCache mDiskCache;

	public RequestQueue mRequestQueue;

	/**
	 * Replaces the request's retry policy before queueing: a 30000 ms timeout, one retry and a
	 * backoff multiplier of 1.0. Volley grows the timeout as 30000 + 30000×1.0, so the retry waits
	 * up to 60000 ms. Needs mRequestQueue, so it works only after onCreate has run
	 * initGlobalFields.
	 */
	public void addRequest(VVPRequestString request) {

		// 超时30s，重试1次
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));

		mRequestQueue.add(request);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
				
		initMarketFlag();
		initAppInfo();
		// Must come before deleteOldData and changeAllDownloadingToPause, because both submit to
		// executorService, which is created here; calling them earlier would throw a
		// NullPointerException.
		initGlobalFields();

		FileWorker.initFileDirectory();// 初始化sd卡的文件目录
		DeviceInfoTool.initScreen();// 初始化DeviceInfo的一些参数
		
		CrashHandler.getInstanceAndInit();// 初始化DEBUG日志

		// Runs synchronously while deleteOldData only queues its work, so the check sees
		// vvportal_2_2.db before the background task can delete it.
		checkVersion2_2();//检查是否存在2.2版的数据库
		deleteOldData();//删除旧版本的数据库和文件
		
		changeAllDownloadingToPause();//初始化所有正在下载的书籍为暂停下载
	}
	
	/**
	 * After a non-empty flag is stored, later launches reuse it without opening the APK. The
	 * fallback "1" is stored as well, so the archive scan is not repeated.
	 */
	private void initMarketFlag(){
		marketFlag = PrefsWorker.getMarketFlag();
		if(TextUtils.isEmpty(marketFlag)){
			marketFlag = readMarketFlagFromApk();
			if(TextUtils.isEmpty(marketFlag)){
				marketFlag = "1";
			}
			PrefsWorker.putMarketFlag(marketFlag);
		}
	}
	
	/**
	 * Returns the text after the first underscore in the first APK entry whose name starts with
	 * META-INF/marketflag. For example, META-INF/marketflag_37 splits into [META-INF/marketflag,
	 * 37] and yields 37, and META-INF/marketflag_a_b yields a. A matching name with no underscore
	 * is returned whole, and no match or an IOException gives an empty string.
	 */
	private String readMarketFlagFromApk(){
		String flag = "";
		
		ApplicationInfo ai = getApplicationInfo();
		String apkPath = ai.sourceDir;
		
		ZipFile zipfile = null;
		
		try {
            zipfile = new ZipFile(apkPath);
            Enumeration<?> entries = zipfile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith("META-INF/marketflag")) {
                    flag = entryName;
                    break;
                } 
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the archive whether the scan matched, ended or threw.
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
		
		if(!TextUtils.isEmpty(flag)){
			String[] array = flag.split("_");
			
			if(array.length >= 2){
				flag = array[1];
			}
		}

        return flag;
	}

	private void initAppInfo() {
		appInfo = new AppInfo();
		appInfo.packageName = getPackageName();

		//设置OSID
		appInfo.osId = 902;
		//设置OSVersion
		appInfo.osVersion = Build.MODEL + "_" + Build.VERSION.RELEASE;

		//初始化VersionName
		initVersionName();

		//设置上个版本的SRC
		setLastSrcVersion();
	}
	
	/**
	 * Keeps a two-slot version history in preferences: cur is the version seen last launch, old is
	 * the one before the latest upgrade. Example: stored cur 1.0 with 1.1 installed writes old=1.0
	 * and cur=1.1 and sets oldVersionName to 1.0. The next launch of 1.1 finds them equal and
	 * reads old=1.0 back. If the package lookup fails, realCurVersion stays "0".
	 */
	private void initVersionName(){
		String realCurVersion = "0";
		
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, 0);
			
			realCurVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogTool.error(e);
		}
		
		String saveCurVersion = PrefsWorker.getCurVersionName();
		if(TextUtils.isEmpty(saveCurVersion)){//如果存储为空，那么是第一次使用此软件，直接将curVersion和oldVersion都设置成真实的版本
			PrefsWorker.putOldVersionName(realCurVersion);
			PrefsWorker.putCurVersionName(realCurVersion);
			
			appInfo.oldVersionName = realCurVersion;
		}else{
			if(!saveCurVersion.equals(realCurVersion)){//存储的不与获取的版本一致，说明版本发生了，将新拿到的版本存入curVersion，老的curVerion存入oldVersion
				PrefsWorker.putOldVersionName(saveCurVersion);
				PrefsWorker.putCurVersionName(realCurVersion);
				
				appInfo.oldVersionName = saveCurVersion;
			}else{//sharedPrefs记载的和真实的一致，说明没有升级，直接取oldVersion，供打点使用
				appInfo.oldVersionName = PrefsWorker.getOldVersionName();
			}
		}
		
		appInfo.curVersionName = realCurVersion;
	}
	
	/**
	 * When nothing is stored, "2.5" is both used and saved, so after this call lastSrcVersion is
	 * never empty.
	 */
	private void setLastSrcVersion(){
		appInfo.lastSrcVersion = PrefsWorker.getLastSrcVersion();//设置VVP srv版本
		if(TextUtils.isEmpty(appInfo.lastSrcVersion)){
			//未记录SRV的版本号时，直接设置成2.5
			appInfo.lastSrcVersion = "2.5";
			PrefsWorker.putLastSrcVersion("2.5");
		}
	}

	/**
	 * clickAbleTime comes from a resource and serverTime from preferences. The ImageLoader shares
	 * mRequestQueue with addRequest, so image fetches and API calls go through one Volley queue.
	 */
	private void initGlobalFields() {
		// 是否使用https
		requestSSL = PrefsWorker.getIsRequestSSL();

		// 获取配置文件中的交互响应时间限制
		clickAbleTime = getResources().getInteger(R.integer.clickable_time);
		serverTime = PrefsWorker.getServerTime();

		executorService = Executors.newCachedThreadPool();

		mMemoryCache = new ImageMemoryCache();
		mDiskCache = new ImageDiskCache();

		mRequestQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mRequestQueue, new ImageVolleyCache());
	}

	/**
	 * 其他App信息
	 * 
	 * @param appType
	 * @param companyId
	 * @param companyIdentifier
	 * @param appIdentifier
	 * @param coinName
	 * @param speedUrl
	 * @param shareUrl
	 */
	public void setRestOfAppInfoFields(int appType, int companyId,
			String companyIdentifier, String appIdentifier, String coinName,
			String speedUrl, String shareUrl) {
		// Fills the AppInfo fields that initAppInfo leaves unset; appInfo exists only after
		// onCreate, so calling this earlier throws.
		appInfo.appType = appType;
		appInfo.appIdentifier = appIdentifier;
		appInfo.companyId = companyId;
		appInfo.companyIdentifier = companyIdentifier;
		appInfo.coinName = coinName;
		appInfo.shareUrl = shareUrl;
		appInfo.speedUrl = speedUrl;
	}

	/**
	 * Overwrites both tokens; like the setter above, it needs appInfo from onCreate.
	 */
	public void setAppToken(String deviceToken, String appToken) {
		appInfo.deviceToken = deviceToken;
		appInfo.appToken = appToken;
	}

	/**
	 * 检查是否存在2.2版本的数据库，不存在时记录isNotVersion2_2
	 */
	private void checkVersion2_2() {
		// The scan runs only while the flag is false. If the 2.2 database is present, the flag
		// stays false and the scan repeats each launch until that file is gone; then it is set
		// true and never checked again.
		if (!PrefsWorker.getIsNotVersion2_2()) {
			boolean is_2_2 = false;

			String[] dataBases = databaseList();
			if (dataBases != null){
				for (String name : dataBases){
					if (name.equals("vvportal_2_2.db")){
						is_2_2 = true;
						break;
					}
				}
			}

			if (!is_2_2) {
				// 手机中没有2.2版本的数据库，标记为非2.2版本
				PrefsWorker.putIsNotVersion2_2(true);
			}
		}
	}

	/**
	 * 删除旧版本的数据库和文件
	 */
	private void deleteOldData() {
		// Runs on the pool so deleting databases and directories does not block startup. One
		// preference flag guards the whole sequence. It is written after the two databases are
		// deleted and before files are cleared, so an exception from the file steps is logged and
		// those steps are not attempted again on later launches.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {

					// 如果未删除过旧版本的数据库
					if (!PrefsWorker.isOldDatabaseDelete()) {
						deleteDatabase("startiadownload.db");// 删除旧的数据库startiadownload.db

						deleteDatabase("vvportal_2_2.db");// 删除2.2的数据库vvportal_2_2.db

						PrefsWorker.oldDatabaseDeleted();// 删除完毕，写入Prefs给予标识

						FileWorker.clearAllOldData();// 删除掉所有过度版本的文件目录

						// Rebuilds the directory tree that onCreate set up, after the clearing
						// step above.
						FileWorker.initFileDirectory();// 重新初始化文件目录
					}

				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}
	
	/**
	 * 系统启动，所有正在下载的书籍全部改为暂停
	 */
	private void changeAllDownloadingToPause(){
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on a pool thread; a failure is only logged, and download states stay as
					// they were.
					ViewerDAO.getInstance().changeAllDownloadingBookToStop();
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}

}
