/*
 * Shows a linked video inside a book page as a small box with a poster image, play controls, a
 * time bar and a volume bar, and can hand the same media over to a full-screen fragment.
 * initParameter must run before the box is shown, hidden or detached, because it creates the
 * Handler and the child views that setVisibility and onDetachedFromWindow use. Playback streams
 * from a URL when bookState.shidu is set and otherwise plays a local file, asking DownloadManager
 * for it when it is missing. Background work (database lookups, poster decoding) reports back
 * through Handler messages, while download progress and system volume changes arrive as broadcasts
 * to the inner receiver. The isVideoStatePlay flag is what these late callbacks check before they
 * start playback.
 */
package com.bravano.vvportal.viewer.push.lcy.ui;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManager;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.push.lcy.entity.FullScreenVideo;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.BookUtil;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.util.FileCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One object acts as the click, player, seek bar and Handler callback for all its child views, so
 * each callback tells its sources apart by view id or message code.
 */
public class PageLinkVideoBox extends RelativeLayout implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, Handler.Callback, SeekBar.OnSeekBarChangeListener {

    /**
     * Inflated layout that holds every control; it is added as this layout's only child at the end
     * of setViews.
     */
    public View videoBoxRoot;
    private VideoView smallVideoView;
    private ImageView firstImage, btnCenterPlay, btnVideoZoom, btnVideoPlayPause, btnVideoVolume, btnVideoClose;
    private RelativeLayout llBottomBar, rlDownloadProgress;
    private LinearLayout llTopBar;
    private SeekBar sbVolumeProgress, sbTimeProgress;
    private TextView tvCurrentTime, tvRemainingTime;

    /**
     * Singleton used here only to stop audio mode each time a video starts.
     */
    private MediaManagerInterface mediaManagerInterface;

    private Context mContext;
    /**
     * Created with the Looper of the thread that calls initParameter, so that call must come from
     * the UI thread for handleMessage to be allowed to touch views.
     */
    private Handler mHandler;
    /**
     * The media objId is appended to this tag, so each linked video gets its own full-screen
     * fragment.
     */
    public static final String TAG_FRAG_VIEWER_FULLSCREEN_VIDEO = "tag_frag_fullscreen_video";
    private MediaBaseEntity mMediaEntity;
    private LayoutInflater mLayoutInflater;
    private BookActivity mActivity;
    private ViewerBookState bookState;
    private SimpleDateFormat simpleDateFormat;

    private boolean isFullScreenStyle;//是否是全屏样式
    private boolean isFullScreenState;//是否以全屏显示
    /**
     * Set by startVideo and cleared by pauseVideo and onError; the URL lookup, onPrepared and the
     * download broadcasts check it so they do not start playback after the user has paused.
     */
    private boolean isVideoStatePlay;//视频是否正在播放状态
    /**
     * Set when the mute button lowers the volume, so the volume broadcast that follows does not
     * overwrite volumeValueSave with zero.
     */
    private boolean valueOffByClick;
    /**
     * In landscape two pages share the width, so the poster is decoded at half the page width.
     */
    private boolean isLand;
    /**
     * Written on the executor thread by the poster loader and read by refreshFirstImage.
     */
    private boolean firstImageExist;

    /**
     * Volume the unmute button restores; it follows user drags and system changes but keeps its
     * old value when the mute came from the button.
     */
    private int volumeValueSave;
    /**
     * Media id for the database lookup and download request; it is 0 when the entity field is
     * empty or not a number.
     */
    private int videoMediaId;

    /**
     * Relative media path from the database, cached so the poster loader looks it up only once.
     */
    private String videoUrl;
    /**
     * Stream URL built from the app speed URL and videoUrl; once set, startVideo skips the lookup.
     */
    private String videoFullUrl;
    /**
     * Source already handed to the VideoView; empty means the next startPlay must load a source,
     * non-empty means it only resumes.
     */
    private String videoPath;

    private VideoBoxReceiver videoBoxReceiver;

    /**
     * Only keeps the activity; views and state are built later in initParameter.
     */
    public PageLinkVideoBox(BookActivity prmActivity) {
        super(prmActivity, null);
        this.mActivity = prmActivity;
    }

    private final int MESSAGE_VIDEO_UPDATE_TIME = 1;
    private final int MESSAGE_GET_VIDEO_URL = 2;
    private final int MESSAGE_DELAY_HIDDEN_TOOL_BAR = 3;
    private final int MESSAGE_SET_FIRST_IMAGE = 4;

    /**
     * Interval in milliseconds between time bar refreshes while playing.
     */
    private final int UPDATE_TIME_DELAY = 1000;
    /**
     * Milliseconds a shown toolbar stays visible before hiding itself.
     */
    private final int HIDDEN_TOOL_BAR_TIME_DELAY = 3000;

    /**
     * System broadcast sent when a stream volume changes; it has no public constant in the SDK, so
     * the action string is written out.
     */
    private final String SYSTEM_VOLUME_CHANGE_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Receivers are registered on every attach and removed on every detach, so each attached
        // period holds exactly one registration.
        initReceiver();
    }

    private void initReceiver() {
        videoBoxReceiver = new VideoBoxReceiver();
        IntentFilter intentFilter = new IntentFilter(SYSTEM_VOLUME_CHANGE_ACTION);
        // The system volume broadcast needs a global registration, made on the application
        // context; the two download events come through the local broadcast helper.
        MyApplication.instance.registerReceiver(videoBoxReceiver, intentFilter);

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.bravano.vvportal.viewer.download.media.jump.over");
        localIntentFilter.addAction("com.bravano.vvportal.viewer.download.single.video.progress");
        BroadcastTool.registerLocalReceiver(videoBoxReceiver, localIntentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        MyApplication.instance.unregisterReceiver(videoBoxReceiver);
        BroadcastTool.unregisterLocalReceiver(videoBoxReceiver);

        // Drops every pending tick, URL start, toolbar hide and poster message so none runs after
        // the view has left the window.
        mHandler.removeCallbacksAndMessages(null);

        super.onDetachedFromWindow();

        BookUtil.clearImageView(firstImage);
    }

    /**
     * Binds the box to one media entity and builds it; the order matters, since setViews needs the
     * views found by getViews, and the poster load needs the entity, the book state and the
     * Handler set above.
     */
    public void initParameter(final Context prmContext, ViewerBookState prmBookState, MediaBaseEntity movableViewEntity, boolean isLand, boolean isFullScreenStyle, boolean isFullScreenState) {
        mContext = prmContext;
        mMediaEntity = movableViewEntity;

        try {
            // Video-type entities hold the media id in showValue, others in eventValue; for
            // example "12" gives 12, while "" or "12a" leaves 0.
            if (mMediaEntity.showType == MediaBaseEntity.TYPE_VIDEO) {
                videoMediaId = TextUtils.isEmpty(mMediaEntity.showValue) ? 0 : Integer.parseInt(mMediaEntity.showValue);
            } else {
                videoMediaId = TextUtils.isEmpty(mMediaEntity.eventValue) ? 0 : Integer.parseInt(mMediaEntity.eventValue);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            videoMediaId = 0;
        }
        this.isLand = isLand;
        bookState = prmBookState;
        this.isFullScreenStyle = isFullScreenStyle;
        this.isFullScreenState = isFullScreenState;
        mHandler = new Handler(this);
        //创建时间格式
        simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.CHINA);
        //初始化管理器
        mediaManagerInterface = MediaManager.getInstance();
        getViews();
        setViews();
        getFirstImageUrlAndShow();
    }

    private void getViews() {
        mLayoutInflater = LayoutInflater.from(mContext);
        // Inflated without a parent; setViews adds it to this layout once its listeners are set.
        videoBoxRoot = mLayoutInflater.inflate(R.layout.small_video_layout, null);
        smallVideoView = videoBoxRoot.findViewById(R.id.vv_video_view);
        rlDownloadProgress = videoBoxRoot.findViewById(R.id.rl_video_download_progress);
        firstImage = videoBoxRoot.findViewById(R.id.iv_video_first_image);
        btnCenterPlay = videoBoxRoot.findViewById(R.id.vi_video_center_play);
        llTopBar = videoBoxRoot.findViewById(R.id.ll_video_top_bar);

        tvCurrentTime = videoBoxRoot.findViewById(R.id.tv_video_current_time);
        sbTimeProgress = videoBoxRoot.findViewById(R.id.sb_video_time_progress);
        tvRemainingTime = videoBoxRoot.findViewById(R.id.tv_video_remaining_time);

        btnVideoZoom = videoBoxRoot.findViewById(R.id.iv_video_zoom_button);
        btnVideoClose = videoBoxRoot.findViewById(R.id.iv_video_close_button);
        llBottomBar = videoBoxRoot.findViewById(R.id.ll_video_bottom_bar);
        btnVideoPlayPause = videoBoxRoot.findViewById(R.id.iv_video_play_pause_button);
        btnVideoVolume = videoBoxRoot.findViewById(R.id.iv_video_volume_btn);
        sbVolumeProgress = videoBoxRoot.findViewById(R.id.sb_video_volume_progress);
    }

    private void setViews() {
        Resources res = mContext.getResources();
        videoBoxRoot.setBackgroundColor(res.getColor(R.color.viewer_video_background));
        smallVideoView.setOnCompletionListener(this);
        smallVideoView.setOnErrorListener(this);
        smallVideoView.setOnPreparedListener(this);
        btnCenterPlay.setOnClickListener(this);
        btnVideoPlayPause.setOnClickListener(this);
        //处理音频
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The volume bar spans 0 to the music stream maximum and starts at the current system
        // volume.
        int systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeValueSave = systemVolume;
        sbVolumeProgress.setMax(systemMaxVolume);
        sbVolumeProgress.setProgress(systemVolume);
        // A muted stream at start shows the volume-off icon right away.
        if (systemVolume == 0) {
            switchVolumeIcon(false);
        }
        // Listeners are attached after the initial setProgress so that setup does not trigger
        // onProgressChanged.
        sbVolumeProgress.setOnSeekBarChangeListener(this);
        sbTimeProgress.setOnSeekBarChangeListener(this);

        // Boxes in full-screen style get a close button, others a zoom button; only the button
        // made visible gets a click listener.
        if (isFullScreenStyle) {
            btnVideoClose.setVisibility(VISIBLE);
            btnVideoClose.setOnClickListener(this);
        } else {
            btnVideoZoom.setVisibility(VISIBLE);
            btnVideoZoom.setOnClickListener(this);
        }

        btnVideoVolume.setOnClickListener(this);
        // The bars consume their own clicks and match no case in onClick, so touching a bar does
        // not toggle the toolbars.
        llTopBar.setOnClickListener(this);
        llBottomBar.setOnClickListener(this);
        videoBoxRoot.setOnClickListener(this);
        // Toolbars start hidden; a click on the view with id rl_small_video_layout shows them.
        llTopBar.setVisibility(INVISIBLE);
        llBottomBar.setVisibility(INVISIBLE);

        addView(videoBoxRoot);
    }

    /**
     * Retries the poster load only when no local poster file was found on an earlier attempt.
     */
    public void refreshFirstImage() {
        if (!firstImageExist) {
            getFirstImageUrlAndShow();
        }
    }

    /**
     * Runs on the app executor because it hits the database and decodes a file, then posts the
     * bitmap back to the UI thread.
     */
    private void getFirstImageUrlAndShow() {
        MyApplication.instance.executorService.execute(new Runnable() {
            public void run() {
                try {
                    //获取视频url
                    if (TextUtils.isEmpty(videoUrl))
                        videoUrl = ViewerDAO.getInstance().getMediaUrlByMediaId(bookState.bookId, videoMediaId);
                    if (!TextUtils.isEmpty(videoUrl)) {
                        // Filling the full URL here lets a later online start skip getVideoUrl.
                        videoFullUrl = MyApplication.instance.appInfo.speedUrl + "/" + videoUrl;
                        // The poster path swaps the video extension for .jpg, so "media/clip.mp4"
                        // becomes "media/clip.jpg"; a path with no dot makes substring throw,
                        // which the catch below logs.
                        String cutUrl = videoUrl.substring(0, videoUrl.lastIndexOf("."));
                        String firstImageUrl = cutUrl + ".jpg";
                        //首图的本地路径
                        String localPath = FileTool.getLocalFileByUrl(bookState.bookId, firstImageUrl).getAbsolutePath();
                        // The decode size is the entity's fractional size times the page size; for
                        // a landscape page 2048 wide and positionW 0.5 that is 1024 * 0.5 = 512
                        // pixels.
                        float pageWidth = bookState.pageW;
                        float pageHeight = bookState.pageH;
                        if (isLand) {
                            pageWidth = bookState.pageW / 2;
                        }
                        //是否本地存在首图
                        File file = new File(localPath);
                        // Recorded before decoding, so refreshFirstImage retries only while the
                        // file is missing.
                        firstImageExist = file.exists();
                        //生成对应bitmap
                        Bitmap bitmap = FileCache.getLocalImage(
                                localPath,
                                (int) (mMediaEntity.positionW * pageWidth),
                                (int) (mMediaEntity.positionH * pageHeight)
                        );
                        // A null bitmap is also posted; handleMessage skips it.
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SET_FIRST_IMAGE, bitmap));
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void showFirstImage(Bitmap bitmap) {
        firstImage.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View view) {

        // One listener serves all buttons and the root, told apart by view id.
        switch (view.getId()) {
            case R.id.rl_small_video_layout:
                switchVideoToolBar();
                break;

            case R.id.vi_video_center_play:
                startVideo();
                break;

            case R.id.iv_video_zoom_button:
                // switchZoomIcon reads isFullScreenState, which this branch does not change.
                if (isFullScreenState) {
                    hideFullScreenVideo();
                } else {
                    showFullScreenVideo();
                }
                switchZoomIcon();
                break;

            case R.id.iv_video_play_pause_button:
                if (smallVideoView.isPlaying()) {
                    pauseVideo();
                } else {
                    startVideo();
                }
                break;

            case R.id.iv_video_volume_btn:
                // Any positive volume counts as on, so the button mutes; the flag is set first so
                // the volume broadcast this causes keeps volumeValueSave.
                if (sbVolumeProgress.getProgress() > 0) {
                    valueOffByClick = true;
                    changeVolumeByClickBtn(false);
                } else {
                    changeVolumeByClickBtn(true);
                }
                break;

            case R.id.iv_video_close_button:
                hideFullScreenVideo();
                break;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        smallVideoView.setVisibility(visibility);
        if (GONE == visibility) {
            pauseVideo();
        }
    }

    /**
     * The play flag and icons change before any async branch, so the URL lookup and download
     * broadcasts can later see that playback is still wanted.
     */
    public void startVideo() {
        mediaManagerInterface.closeAudioModeWhenPlayVideo();
        smallVideoView.setVisibility(VISIBLE);
        btnCenterPlay.setVisibility(INVISIBLE);
        isVideoStatePlay = true;

        //判断播放方式，在线/离线播放
        if (bookState.shidu) {
            if (TextUtils.isEmpty(videoFullUrl)) {
                getVideoUrl();
            } else {
                startVideoByUrl();
            }
        } else {
            String localPath;
            if (mMediaEntity.showType == MediaBaseEntity.TYPE_VIDEO) {
                localPath = mMediaEntity.showFilePath;
            } else {
                localPath = mMediaEntity.eventFilePath;
            }
            // When the local file is missing the download overlay is shown and a download is
            // requested; the receiver starts playback when the matching jump.over broadcast
            // arrives.
            if (!checkLocalFile(localPath)) {
                //文件不存在，尝试下载文件
                rlDownloadProgress.setVisibility(VISIBLE);
                jumpDownloadVideoFile();
            } else {
                startPlay(localPath, false);
            }
        }
    }

    /**
     * The overlay shrinks as the download advances: percent 0.25 gives scaleY 0.75, and with the
     * pivot at the box height the remaining part stays pinned to the bottom.
     */
    private void changeVideoLoadProgress(float percent) {
        float progress = 1 - percent;
        rlDownloadProgress.setPivotX(0);
        rlDownloadProgress.setPivotY(videoBoxRoot.getHeight());
        rlDownloadProgress.setScaleY(progress);
    }

    /**
     * An empty path and a missing file both count as absent.
     */
    private boolean checkLocalFile(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            return false;
        } else {
            return new File(localPath).exists();
        }
    }

    /**
     * The request carries the link objId, which the progress and jump.over broadcasts send back so
     * each box reacts only to its own download.
     */
    private void jumpDownloadVideoFile() {
        DownloadManager.getInstance().mediaJump(bookState.bookId, bookState.userId, bookState.isOffLineRead, mMediaEntity.objId, mMediaEntity.eventType, videoMediaId);
    }

    /**
     * Picks the path the same way startVideo does and plays it; called by the receiver once the
     * download finishes.
     */
    private void startVideoByLocalPath() {
        String localPath;
        if (mMediaEntity.showType == MediaBaseEntity.TYPE_VIDEO) {
            localPath = mMediaEntity.showFilePath;
        } else {
            localPath = mMediaEntity.eventFilePath;
        }
        startPlay(localPath, false);
    }

    /**
     * Runs the database lookup off the UI thread; the URL is built in finally so a failed lookup
     * still yields a value, and playback is triggered only if the user has not paused meanwhile.
     */
    private void getVideoUrl() {
        MyApplication.instance.executorService.execute(new Runnable() {
            public void run() {
                try {
                    String mediaId = "";
                    try {
                        mediaId = ViewerDAO.getInstance().getMediaUrlByMediaId(bookState.bookId, videoMediaId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        videoFullUrl = MyApplication.instance.appInfo.speedUrl + "/" + mediaId;
                        if (isVideoStatePlay) {
                            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_VIDEO_URL));
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void startVideoByUrl() {
        startPlay(videoFullUrl, true);
    }

    /**
     * The first call loads the source and leaves the start to onPrepared; later calls only resume
     * and restart the time ticks. A statistic is reported on every call, resumes included.
     */
    private void startPlay(String playPath, boolean isOnlinePlay) {

        if (TextUtils.isEmpty(videoPath)) {
            videoPath = playPath;
            if (isOnlinePlay) {
                smallVideoView.setVideoURI(Uri.parse(videoPath));
            } else {
                smallVideoView.setVideoPath(videoPath);
            }
        } else {
            smallVideoView.start();
            switchUpdateTime(true);
        }
        switchPlayPauseBtnIcon(false);
        //上报统计数据
        StatisticWorker.clickVideo(bookState.bookId,
                bookState.book.companyId,
                mMediaEntity.pageNo,
                bookState.serialNo,
                videoMediaId);
    }

    /**
     * Clears the play flag first so pending async callbacks do not restart playback.
     */
    public void pauseVideo() {
        isVideoStatePlay = false;
        switchUpdateTime(false);
        smallVideoView.pause();
        switchPlayPauseBtnIcon(true);
    }

    /**
     * Pauses the small box and reuses a fragment already under this media's tag; commit is
     * asynchronous, so the returned fragment may not be attached yet.
     */
    public FullScreenVideo showFullScreenVideo() {
        //暂停小窗口播放
        pauseVideo();
        FullScreenVideo fragment = (FullScreenVideo) mActivity.fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_FULLSCREEN_VIDEO + mMediaEntity.objId);
        if (fragment == null) {
            fragment = FullScreenVideo.newInstance(false, true, mMediaEntity);
            FragmentTransaction ft = mActivity.fragmentManager.beginTransaction();
            ft.add(R.id.container_fullscreen_link, fragment, TAG_FRAG_VIEWER_FULLSCREEN_VIDEO + mMediaEntity.objId).commit();
        }
        return fragment;
    }

    /**
     * Removes the full-screen fragment for this media if one is found; the small box stays paused.
     */
    private void hideFullScreenVideo() {
        pauseVideo();
        FullScreenVideo fragment = (FullScreenVideo) mActivity.fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_FULLSCREEN_VIDEO + mMediaEntity.objId);
        if (fragment != null) {
            FragmentTransaction ft = mActivity.fragmentManager.beginTransaction();
            ft.remove(fragment).commit();
        }
    }

    /**
     * Starts playback only if the user still wants it; otherwise the prepared video waits for the
     * next startPlay, which will just call start.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        if (isVideoStatePlay) {
            firstImage.setVisibility(INVISIBLE);
            int videoDuration = mediaPlayer.getDuration();
            // getDuration can return -1 when no duration is known, so the time bar maximum is
            // clamped to 0.
            videoDuration = videoDuration < 0 ? 0 : videoDuration;
            sbTimeProgress.setMax(videoDuration);
            sbTimeProgress.setProgress(0);
            smallVideoView.start();
            switchUpdateTime(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Ticks stop while the user drags the time bar, so updateTime does not pull the thumb back.
        if (seekBar.getId() == R.id.sb_video_time_progress) switchUpdateTime(false);
    }

    /**
     * Only user drags write the system volume and volumeValueSave; programmatic changes from
     * broadcasts or the mute button only update the icon. Time bar drags are applied on release,
     * not here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {

        if (seekBar.getId() == R.id.sb_video_volume_progress) {
            if (isUser) {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
                volumeValueSave = progress;
            }
            if (progress > 0) {
                switchVolumeIcon(true);
            } else {
                switchVolumeIcon(false);
            }
        }
    }

    /**
     * Seeks to the dropped position in milliseconds and restarts ticks only if the video is
     * playing, so a paused video keeps its ticks off.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        if (seekBar.getId() == R.id.sb_video_time_progress) {
            smallVideoView.seekTo(seekBar.getProgress());
            if (smallVideoView.isPlaying()) {
                switchUpdateTime(true);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        switchUpdateTime(false);
        switchPlayPauseBtnIcon(true);
        updateTime();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switchUpdateTime(false);
        switchPlayPauseBtnIcon(true);
        //视频加载失败后,下次点击播放,重新播放全屏或小窗口
        videoPath = "";
        isVideoStatePlay = false;
        return true;
    }

    /**
     * Starting sends one immediate tick that reschedules itself every second; stopping removes the
     * pending tick.
     */
    private void switchUpdateTime(boolean isStartUpdate) {
        if (isStartUpdate) {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_VIDEO_UPDATE_TIME));
        } else {
            mHandler.removeMessages(MESSAGE_VIDEO_UPDATE_TIME);
        }
    }

    private void switchPlayPauseBtnIcon(boolean isShowPlay) {
        if (isShowPlay) {
            btnVideoPlayPause.setImageResource(R.mipmap.viewer_btn_video_play);
        } else {
            btnVideoPlayPause.setImageResource(R.mipmap.viewer_btn_video_pause);
        }
    }

    private void switchVolumeIcon(boolean isVolumeOn) {
        if (isVolumeOn) {
            btnVideoVolume.setImageResource(R.mipmap.viewer_btn_video_volume_on);
        } else {
            btnVideoVolume.setImageResource(R.mipmap.viewer_btn_video_volume_off);
        }
    }

    private void switchZoomIcon() {
        if (isFullScreenState) {
            btnVideoZoom.setImageResource(R.mipmap.viewer_btn_video_zoom_out);
        } else {
            btnVideoZoom.setImageResource(R.mipmap.viewer_btn_video_zoom_in);
        }
    }

    /**
     * The top bar's visibility decides the toggle; hiding cancels the pending auto-hide, showing
     * schedules one.
     */
    private void switchVideoToolBar() {
        if (llTopBar.getVisibility() == VISIBLE) {
            llTopBar.setVisibility(INVISIBLE);
            llBottomBar.setVisibility(INVISIBLE);
            mHandler.removeMessages(MESSAGE_DELAY_HIDDEN_TOOL_BAR);
        } else {
            llTopBar.setVisibility(VISIBLE);
            llBottomBar.setVisibility(VISIBLE);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DELAY_HIDDEN_TOOL_BAR), HIDDEN_TOOL_BAR_TIME_DELAY);
        }
    }

    /**
     * Refreshes the time bar and both labels; for a 90,000 ms video at 30,500 ms the remaining
     * 59,500 ms shows as 00:59, and a negative remainder is clamped to 0.
     */
    private void updateTime() {
        int videoDuration = smallVideoView.getDuration();
        videoDuration = videoDuration < 0 ? 0 : videoDuration;
        int playTime = smallVideoView.getCurrentPosition();
        int remainingTime = videoDuration - playTime;
        remainingTime = remainingTime < 0 ? 0 : remainingTime;
        //更新进度条
        sbTimeProgress.setProgress(playTime);
        tvCurrentTime.setText(millisToString(playTime));
        tvRemainingTime.setText(millisToString(remainingTime));
    }

    private String millisToString(long millis) {
        return simpleDateFormat.format(new Date(millis));
    }

    /**
     * Mirrors the system volume into the bar; the flag set by the mute button is used once, so
     * only that mute keeps the saved volume.
     */
    private void updateVolumeSeekBar() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sbVolumeProgress.setProgress(currVolume);
        if (valueOffByClick) {
            valueOffByClick = false;
        } else {
            volumeValueSave = currVolume;
        }
    }

    /**
     * Muting writes 0; unmuting restores volumeValueSave, which stays 0 if the user had dragged
     * the bar to 0. The programmatic setProgress is not a user change, so it only updates the
     * icon.
     */
    private void changeVolumeByClickBtn(boolean isVolumeOn) {
        int volumeValue = 0;
        if (isVolumeOn)
            volumeValue = volumeValueSave;
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeValue, AudioManager.FLAG_PLAY_SOUND);
        sbVolumeProgress.setProgress(volumeValue);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            case MESSAGE_VIDEO_UPDATE_TIME:
                // Removing before rescheduling keeps at most one tick pending even if several were
                // sent.
                mHandler.removeMessages(MESSAGE_VIDEO_UPDATE_TIME);
                updateTime();
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_VIDEO_UPDATE_TIME), UPDATE_TIME_DELAY);
                break;

            case MESSAGE_GET_VIDEO_URL:
                mHandler.removeMessages(MESSAGE_GET_VIDEO_URL);
                startVideoByUrl();
                break;

            case MESSAGE_DELAY_HIDDEN_TOOL_BAR:
                // The auto-hide acts only while the bars are shown; switchVideoToolBar then hides
                // them.
                mHandler.removeMessages(MESSAGE_DELAY_HIDDEN_TOOL_BAR);
                if (llTopBar.getVisibility() == VISIBLE) {
                    switchVideoToolBar();
                }
                break;

            case MESSAGE_SET_FIRST_IMAGE:
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) {
                    showFirstImage(bitmap);
                }
                break;
        }
        return false;
    }

    /**
     * One instance is registered both globally and locally, so it handles system volume changes
     * and this app's download events in one switch on the action.
     */
    private class VideoBoxReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case SYSTEM_VOLUME_CHANGE_ACTION:
                    updateVolumeSeekBar();
                    break;

                case "com.bravano.vvportal.viewer.download.media.jump.over":
                    int jumpLinkId = intent.getIntExtra("jumpLinkId", 0);
                    // Playback resumes only for this box's link and only if the user has not
                    // paused since asking to play.
                    if (jumpLinkId == mMediaEntity.objId && isVideoStatePlay) {
                        startVideoByLocalPath();
                    }
                    break;

                case "com.bravano.vvportal.viewer.download.single.video.progress":
                    int linkId = intent.getIntExtra("jumpSingleVideoLinkId", 0);
                    float progress = intent.getFloatExtra("jumpSingleVideoProgress", 0f);
                    // Progress for other links or a paused box is ignored; the overlay is shown
                    // again in case it was hidden.
                    if (linkId == mMediaEntity.objId && isVideoStatePlay) {
                        rlDownloadProgress.setVisibility(VISIBLE);
                        changeVideoLoadProgress(progress);
                    }
                    break;
            }
        }
    }
}
