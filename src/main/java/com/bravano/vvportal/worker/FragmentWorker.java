/*
 * Static helpers that run Android FragmentManager transactions for three areas of the app. The
 * first is a bookstore browsing stack: search, book detail, series and "more" pages are added into
 * a caller-given container, each with its own back stack entry and a time-based tag. Each add
 * returns its tag, so the caller can keep a list that checkFrag later uses to re-attach listeners
 * after the activity is recreated. The second is the login, register and pay flows, which branch
 * on MyApplication.instance.isPad. On a pad they appear as dialogs, while on a phone they are
 * added into a title container, the book-set menu button is hidden, and later steps are popped one
 * back stack entry at a time. The third covers the personal-center child fragments and several
 * alert dialogs, where a lookup by tag keeps the same screen from being shown twice.
 */
package com.bravano.vvportal.worker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.controller.fragment.AboutUsFragment;
import com.bravano.vvportal.controller.fragment.ActivateFragment;
import com.bravano.vvportal.controller.fragment.AgreementFragment;
import com.bravano.vvportal.controller.fragment.EditInfoFragment;
import com.bravano.vvportal.controller.fragment.MessageFragment;
import com.bravano.vvportal.controller.fragment.PurchaseFragment;
import com.bravano.vvportal.controller.fragment.ServiceFragment;
import com.bravano.vvportal.controller.fragment.SettingFragment;
import com.bravano.vvportal.controller.fragment.bookstore.BookDetailFragment;
import com.bravano.vvportal.controller.fragment.bookstore.MoreFragment;
import com.bravano.vvportal.controller.fragment.bookstore.SearchFragment;
import com.bravano.vvportal.controller.fragment.bookstore.SeriesDetailFragment;
import com.bravano.vvportal.controller.fragment.dialog.LoginFragment;
import com.bravano.vvportal.controller.fragment.dialog.ModifyNickNameFragment;
import com.bravano.vvportal.controller.fragment.dialog.ModifyPasswordFragment;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterOneFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterResultFragment;
import com.bravano.vvportal.controller.fragment.dialog.RegisterTwoFragment;
import com.bravano.vvportal.controller.fragment.dialog.ShareDialog;
import com.bravano.vvportal.controller.fragment.dialog.ThirdPartyLoginDialog;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.clicklistener.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.clicklistener.OnOpenSearchListener;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Holds no state of its own; every method is static and works only on the FragmentManager,
 * Activity or Resources passed in, plus the shared MyApplication.instance.
 */
public class FragmentWorker {
	
	/**
	 * Prefix for search page tags; the full tag is this prefix followed by the creation time in
	 * milliseconds.
	 */
	private static final String TAG_FRAG_BOOK_SEARCH = "frag_search";
	/**
	 * Adds a new search page on top of the container and returns its tag. With an index of 12345
	 * the tag is "frag_search12345", and the same index goes into the fragment's arguments. The
	 * listener is set before commit because commit only schedules the transaction. The caller
	 * should store the returned tag so that checkFrag can find this fragment after recreation.
	 */
	public static String addSearchFrag(FragmentManager fm, String search, String addStack, int container,
			OnOpenBookDetailListener openBookDetailListener, ArrayList<String> seachFragStack){
		long index = System.currentTimeMillis();
		String tag = TAG_FRAG_BOOK_SEARCH + index;
		SearchFragment fragSearch = SearchFragment.newInstance(search, index);
		FragmentTransaction transaction = fm.beginTransaction();
		fragSearch.setFragClickListeners(openBookDetailListener);
		
		// Giving the entry the addStack name means a later popBackStack from returnFrag removes
		// this page and reveals the one beneath it.
		transaction.addToBackStack(addStack);
		transaction.add(container, fragSearch, tag);
		
		transaction.commit();
		return tag;
	}
	
	private static final String TAG_FRAG_BOOK_DETAIL = "frag_detail";
	/**
	 * Same pattern as addSearchFrag, but the detail page is given five listeners. A view statistic
	 * is sent once the add is committed. The statistic uses the app's own company id from
	 * MyApplication, not bookCompanyId, and is sent even though the fragment is only attached
	 * later, when the queued transaction runs.
	 */
	public static String addBookDetailFragment(FragmentManager fragManage, int itemId, int bookCompanyId, String companyIdentifier, String itemIdentifier,
			String addStack, int container, OnOpenSearchListener openSearchListener,
			OnOpenBookDetailListener openBookDetailListener, OnOpenMoreListener openMoreListener, OnFragReturnClickListener fragReturnClickListener,
			OnGetBookDetailDataListener onGetBookDetailDataListener, ArrayList<String> seachFragStack){
		long index = System.currentTimeMillis();
		String tag = TAG_FRAG_BOOK_DETAIL + index;
		FragmentTransaction transaction = fragManage.beginTransaction();
		BookDetailFragment fragBookDetail = BookDetailFragment.newInstance(itemId, bookCompanyId, companyIdentifier, itemIdentifier, index);
		fragBookDetail.setFragClickListeners(openSearchListener, openBookDetailListener, 
				openMoreListener, fragReturnClickListener, onGetBookDetailDataListener);
		
		transaction.addToBackStack(addStack);
		transaction.add(container, fragBookDetail, tag);
		
		transaction.commit();
		
		// 发送看详情统计数据
		StatisticWorker.viewDetail(itemId, MyApplication.instance.appInfo.companyId, Const.ITEM_TYPE_BOOK);
		
		return tag;
	}
	
	private static final String TAG_FRAG_BOOK_SERIES = "frag_series";
	/**
	 * Adds a series detail page with three listeners, tagged "frag_series" plus the time, and
	 * sends a view statistic of series type for seriesId.
	 */
	public static String addSeriesDetailFragment(FragmentManager fragManage, int seriesId, String seriesIdentifier, String titleName, String addStack, int container,
			OnOpenBookDetailListener onOpenBookDetailListener,
			OnOpenSearchListener onOpenSearchListener, OnFragReturnClickListener fragReturnClickListener, ArrayList<String> seachFragStack){
		long index = System.currentTimeMillis();
		String tag = TAG_FRAG_BOOK_SERIES + index;
		FragmentTransaction transaction = fragManage.beginTransaction();
		SeriesDetailFragment fragSeriesDetail = SeriesDetailFragment.newInstance(seriesId, seriesIdentifier, titleName, index);
		fragSeriesDetail.setFragClickListeners(onOpenBookDetailListener, onOpenSearchListener, fragReturnClickListener);
		
		transaction.addToBackStack(addStack);
		transaction.add(container, fragSeriesDetail, tag);
		
		transaction.commit();
		
		// 发送看详情统计数据
		StatisticWorker.viewDetail(seriesId, MyApplication.instance.appInfo.companyId, Const.ITEM_TYPE_SERIES);
		
		return tag;
	}
	
	private static final String TAG_FRAG_BOOK_MORE = "frag_more";
	/**
	 * Adds a "more" list page tagged "frag_more" plus the time. Unlike the two detail pages, it
	 * sends no statistic.
	 */
	public static String addMoreFragment(FragmentManager fragManage, int orderNum, String url, int type, String titleName, String addStack, int container,
			OnOpenBookDetailListener onOpenBookDetailListener,
			OnOpenSearchListener onOpenSearchListener, OnFragReturnClickListener fragReturnClickListener, ArrayList<String> seachFragStack){
		long index = System.currentTimeMillis();
		String tag = TAG_FRAG_BOOK_MORE + index;
		FragmentTransaction transaction = fragManage.beginTransaction();
		MoreFragment fragMore = MoreFragment.newInstance(orderNum, url, type, titleName, index);
		fragMore.setFragClickListeners(onOpenSearchListener, onOpenBookDetailListener, fragReturnClickListener);
		
		transaction.addToBackStack(addStack);
		transaction.add(container, fragMore, tag);
		
		transaction.commit();
		return tag;
	}
	
	/**
	 * Undoes only the most recent back stack entry, and does so asynchronously, so the page is
	 * still present when this returns; the container and tag list do not change what is popped.
	 */
	public static void returnFrag(FragmentManager fragManage, int container, ArrayList<String> fragStack) {
		fragManage.popBackStack();
	}
	
	
	/**
	 * Runs only when savedInstanceState is non-null, meaning the activity is being recreated.
	 * After recreation the framework supplies new fragment instances, and any listeners that were
	 * set through setters must be set again. For each stored tag it finds the restored fragment
	 * and reconnects the same listener set the matching add method gave it.
	 */
	public static void checkFrag(Bundle savedInstanceState, FragmentManager fm, ArrayList<String> seachFragStack,  
			OnOpenSearchListener onOpenSearchListener,
			OnOpenMoreListener onOpenMoreListener,
			OnOpenBookDetailListener onOpenBookDetailListener, OnGetBookDetailDataListener onGetBookDetailDataListener, 
			OnFragReturnClickListener fragReturnClickListener) {
		if(savedInstanceState != null){
	    	int size = seachFragStack.size();
	    	for (int i = 0; i < size; i++) {
				String tag = seachFragStack.get(i);
	    		Fragment f = fm.findFragmentByTag(tag);
				// A stored tag can resolve to nothing, for example when that page was already
				// popped, so null results are skipped rather than cast.
				if(f != null){//有情况f为空
					// Only these four bookstore types are handled; a fragment of any other type
					// under a stored tag is left untouched.
					if(f instanceof MoreFragment){
						MoreFragment fragMore = (MoreFragment) f;
						fragMore.setFragClickListeners(onOpenSearchListener, onOpenBookDetailListener, fragReturnClickListener);
					}else if(f instanceof SeriesDetailFragment){
						SeriesDetailFragment fragSeriesDetail = (SeriesDetailFragment) f;
						fragSeriesDetail.setFragClickListeners(onOpenBookDetailListener, onOpenSearchListener, fragReturnClickListener);
					}else if(f instanceof BookDetailFragment){
						BookDetailFragment fragBookDetail = (BookDetailFragment) f;
						fragBookDetail.setFragClickListeners(onOpenSearchListener, onOpenBookDetailListener, onOpenMoreListener, fragReturnClickListener, onGetBookDetailDataListener);
					}else if(f instanceof SearchFragment){
						SearchFragment fragSearch = (SearchFragment) f;
						fragSearch.setFragClickListeners(onOpenBookDetailListener);
					}
				}
			}
		}
	}
	
	/**
	 * Empties the given manager's back stack. The count is read once and popBackStackImmediate
	 * runs each pop synchronously, so three entries give three pops and leave the root page on
	 * top.
	 */
	public static void popToRecDisTop(FragmentManager fm){
		int childCount = fm.getBackStackEntryCount();
		if(childCount == 0){
			//no frag in the stack
		}else{
			for (int i = 0; i < childCount; i++) {
				fm.popBackStackImmediate();
			}
		}
	}
	
	/**
	 * 当前为推荐分类页面根页面
	 */
	public static boolean isTopOfRecDis(Fragment f){
		FragmentManager fm = f.getChildFragmentManager();
		int childCount = fm.getBackStackEntryCount();
		if(childCount == 0){
			//no frag in the stack
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Uses reflection to set the private mChildFragmentManager field of the platform Fragment
	 * class to null on the given object. The object must be a platform Fragment, or set throws an
	 * unchecked IllegalArgumentException that is not caught here. If the field is missing or
	 * cannot be accessed, the checked exception is rethrown wrapped in a RuntimeException.
	 */
	public static void fragmentBugFix(Object fragment) {
		Field childFragmentManager;
		try {
			childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			// The field is private, so access checks must be switched off before it can be
			// written.
			childFragmentManager.setAccessible(true);
	        childFragmentManager.set(fragment, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * On a phone this pops the pay step's back stack entry; on a pad it only hides the keyboard.
	 */
	public static void onPayDismissClick(FragmentManager childManager, Activity act) {
		popDialogAtPhone(childManager);
		hideInput(act);
	}
	
	public static void onPayLoginClick(FragmentManager childManager, Activity act) {
		popDialogAtPhone(childManager);
		hideInput(act);
	}
	
	/**
	 * Same steps as a dismiss: pop on phone, then hide the keyboard.
	 */
	public static void onPaySuccessOrDuplicate(FragmentManager childManager, Activity act) {
		popDialogAtPhone(childManager);
		hideInput(act);
	}
	
	/**
	 * Besides the phone pop, it shows the menu button that showThirdLoginDialog hid when it added
	 * the page on a phone.
	 */
	public static void onThirdLoginReturnClick(FragmentManager fM, Activity act) {
		popDialogAtPhone(fM);
		UITool.showMenuBtnWhenPopFragAtPhone(act);
		hideInput(act);
	}

	/**
	 * Dismisses both login dialogs and clears the whole back stack, then broadcasts the login so
	 * other screens can update. Last it restores the phone menu button and hides the keyboard.
	 */
	public static void onLoginSuccess(FragmentManager fM, Activity act) {
		closeLoginDialog(fM);
		LoginWorker.sendLoginBroadcast();
		UITool.showMenuBtnWhenPopFragAtPhone(act);
		hideInput(act);
	}

	/**
	 * Closes every login step at once, not just the top one, unlike onLoginReturnClick, which pops
	 * a single step on a phone.
	 */
	public static void onLoginDismissClick(FragmentManager fM, Activity act) {
		closeLoginDialog(fM);
		hideInput(act);
		UITool.showMenuBtnWhenPopFragAtPhone(act);
	}

	public static void onLoginReturnClick(FragmentManager fM, Activity act) {
		popDialogAtPhone(fM);
		hideInput(act);
	}

	/**
	 * On a phone the first register page is popped and the second one is added in its place. Both
	 * transactions are queued, so the pop runs first. On a pad the first dialog stays and the
	 * second opens above it.
	 */
	public static void onRegisterOneRegisterSuccess(String account, FragmentManager fM, Activity act, String regTwoTag, int registChangeType, RegisterTwoFragment.OnRegisterTwoBtnClickListener registTwoBtnClickListener) {
		popDialogAtPhone(fM);
		showRegisterTwoDialog(account, fM, regTwoTag, registChangeType, act, registTwoBtnClickListener);
		hideInput(act);
	}

	public static void onRegisterOneDismissClick(FragmentManager fm, Activity act) {
		closeLoginDialog(fm);
		UITool.showMenuBtnWhenPopFragAtPhone(act);
		hideInput(act);
	}

	public static void onRegisterOneReturnClick(FragmentManager fm, Activity act) {
		popDialogAtPhone(fm);
		hideInput(act);
	}

	/**
	 * The keyboard is not hidden here because showRegisterResultDialog already does that.
	 */
	public static void onRegisterTwoChangeSuccess(FragmentManager fm, String regResultTag, int registChangeType, Activity act, RegisterResultFragment.OnRegisterResultBtnClickListener registerResultBtnClickListener) {
		popDialogAtPhone(fm);
		showRegisterResultDialog(fm, regResultTag, registChangeType, act, registerResultBtnClickListener);
	}

	public static void onRegisterTwoDismissClick(FragmentManager fm, Activity act) {
		closeLoginDialog(fm);
		UITool.showMenuBtnWhenPopFragAtPhone(act);
		hideInput(act);
	}

	public static void onRegisterTwoReturnClick(FragmentManager fm, Activity act) {
		popDialogAtPhone(fm);
		hideInput(act);
	}

	/**
	 * On a pad the whole login and register chain is closed and emptied. On a phone only the
	 * result page is popped, since popDialogAtPhone does nothing on a pad.
	 */
	public static void onRegisterResultReturnClick(FragmentManager fm, Activity act) {
		if(MyApplication.instance.isPad){
			closeLoginDialog(fm);
		}
		popDialogAtPhone(fm);
		hideInput(act);
	}

	public static void onRegisterResultLoginClick(FragmentManager fm, Activity act) {
		popDialogAtPhone(fm);
		hideInput(act);
	}

	/**
	 * 平板时不做操作
	 * 手机时，pop出register框
	 * @param fm
	 */
	private static void popDialogAtPhone(FragmentManager fm) {
		// On a phone each step was added as an ordinary fragment with its own back stack entry, so
		// one pop removes the current step only.
		if(!MyApplication.instance.isPad){
			fm.popBackStack();
		}
	}
	
	/**
	 * 隐藏登陆dialog，并pop出所有back stack
	 */
	private static void closeLoginDialog(FragmentManager fm){
		// These fixed tags must match the tags callers pass to showLoginDialog and
		// showThirdLoginDialog, or the dialogs are not found. dismissAllowingStateLoss lets this
		// still work after the activity's state has been saved.
		LoginFragment fragLogin = (LoginFragment) fm.findFragmentByTag("frag_tag_login");
		if(fragLogin != null)
			fragLogin.dismissAllowingStateLoss();
		ThirdPartyLoginDialog fragThirdLogin = (ThirdPartyLoginDialog) fm.findFragmentByTag("frag_tag_third_login");
		if(fragThirdLogin != null)
			fragThirdLogin.dismissAllowingStateLoss();
		popLoginToTop(fm);
	}
	
	/**
	 * popBackStack is asynchronous, so this queues one pop per entry counted at the start. With
	 * two entries, two pops are queued and both run later, leaving the stack empty.
	 */
	public static void popLoginToTop(FragmentManager fm) {
		int count = fm.getBackStackEntryCount();
		for (int i = 0; i < count; i++) {
			fm.popBackStack();
		}
	}
	
	/**
	 * 隐藏键盘显示
	 */
	public static void hideInput(Activity act) {
		// The window token comes from the view that has focus in the activity. If no view has
		// focus, or the focused view is not attached to a window, nothing happens. HIDE_NOT_ALWAYS
		// leaves a keyboard that was opened with SHOW_FORCED on screen.
		InputMethodManager imm = (InputMethodManager) MyApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = act.getCurrentFocus();
		if (v != null) {
			IBinder windowToken = v.getWindowToken();
			if (windowToken != null) {
				imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * If a fragment already holds payTag, nothing is shown, so repeated taps open only one pay
	 * dialog. Otherwise the dialog gets its listener, and show commits the transaction with a back
	 * stack entry.
	 */
	public static void showPayDialog(FragmentManager fm, String volleyTag, String vollyContextTag, String payTag, int itemId, int itemType, String bookTitle, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier, String paySum, PayFragment.OnPayDialogClickListener listener, String coverPath) {
		FragmentTransaction trans = fm.beginTransaction();
		PayFragment payFragment = (PayFragment) fm.findFragmentByTag(payTag);
		if(payFragment == null) {
			payFragment = PayFragment.newInstance(itemId, itemType, bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookTitle, paySum, volleyTag, vollyContextTag, coverPath);
			payFragment.setOnPayDialogClickListener(listener);
			trans.addToBackStack(null);
			payFragment.show(trans, payTag);
		}
	}

	/**
	 * On a pad the page is a dialog. On a phone it is added into container_vvp_frag_with_title and
	 * the book-set menu button is hidden. The return and dismiss handlers restore that button
	 * through showMenuBtnWhenPopFragAtPhone.
	 */
	public static void showThirdLoginDialog(FragmentManager fM, String thirdTag, ThirdPartyLoginDialog.OnThirdPartyLoginBtnClickListener listener, Activity act) {
		FragmentTransaction trans = fM.beginTransaction();
		ThirdPartyLoginDialog fragThirdPartyLoginDialog = (ThirdPartyLoginDialog) fM.findFragmentByTag(thirdTag);
		if(fragThirdPartyLoginDialog == null){
			fragThirdPartyLoginDialog = ThirdPartyLoginDialog.newInstance();
			fragThirdPartyLoginDialog.setOnThirdPartyLoginBtnClickListener(listener);
			trans.addToBackStack(null);
			if(MyApplication.instance.isPad){
				fragThirdPartyLoginDialog.show(trans, thirdTag);
			}else{
				trans.add(R.id.container_vvp_frag_with_title, fragThirdPartyLoginDialog, thirdTag).commit();
				UITool.hideBookSetMenuBtnAtPhone(act);
			}
		}
	}

	/**
	 * Same pad and phone split as showThirdLoginDialog. The tag passed here must equal
	 * "frag_tag_login" for closeLoginDialog to find the dialog later.
	 */
	public static void showLoginDialog(FragmentManager fM, String log_tag, LoginFragment.OnLoginBtnClickListener listener, Activity act) {
		FragmentTransaction trans = fM.beginTransaction();
		LoginFragment fragLogin = (LoginFragment) fM.findFragmentByTag(log_tag);
		if(fragLogin == null){
			fragLogin = LoginFragment.newInstance();
			fragLogin.setOnLoginBtnClickListener(listener);
			trans.addToBackStack(null);
			if(MyApplication.instance.isPad){
				fragLogin.show(trans, log_tag);
			}else{
				trans.add(R.id.container_vvp_frag_with_title, fragLogin, log_tag).commit();
				UITool.hideBookSetMenuBtnAtPhone(act);
			}
		}
	}

	/**
	 * The keyboard is hidden even when a page with that tag already exists and nothing new is
	 * shown.
	 */
	public static void showRegisterOneDialog(Member member, FragmentManager fM, String regOne_tag, int registChangeType, Activity act, RegisterOneFragment.OnRegisterOneBtnClickListener registOneBtnClickListener) {
		FragmentTransaction trans = fM.beginTransaction();
		RegisterOneFragment fragRegisterOne = (RegisterOneFragment) fM.findFragmentByTag(regOne_tag);
		if(fragRegisterOne == null){
			fragRegisterOne = RegisterOneFragment.newInstance(member, registChangeType);
			fragRegisterOne.setOnRegisterOneBtnClickListener(registOneBtnClickListener);
			trans.addToBackStack(null);
			if(MyApplication.instance.isPad){
				fragRegisterOne.show(trans, regOne_tag);
			}else{
				trans.add(R.id.container_vvp_frag_with_title, fragRegisterOne, regOne_tag).commit();
				UITool.hideBookSetMenuBtnAtPhone(act);
			}
		}
		hideInput(act);
	}

	/**
	 * The second register step receives the account from the first step, along with the same
	 * change type.
	 */
	public static void showRegisterTwoDialog(String account, FragmentManager fM, String regTwo_tag, int registChangeType, Activity act, RegisterTwoFragment.OnRegisterTwoBtnClickListener registerTwoBtnClickListener) {
		FragmentTransaction trans = fM.beginTransaction();
		RegisterTwoFragment fragRegisterTwo = (RegisterTwoFragment) fM.findFragmentByTag(regTwo_tag);
		if(fragRegisterTwo == null){
			fragRegisterTwo = RegisterTwoFragment.newInstance(account, registChangeType);
			fragRegisterTwo.setOnRegisterTwoBtnClickListener(registerTwoBtnClickListener);
			trans.addToBackStack(null);
			if(MyApplication.instance.isPad){
				fragRegisterTwo.show(trans, regTwo_tag);
			}else{
				trans.add(R.id.container_vvp_frag_with_title, fragRegisterTwo, regTwo_tag).commit();
				UITool.hideBookSetMenuBtnAtPhone(act);
			}
		}
		hideInput(act);
	}

	/**
	 * The last register step carries only the change type and its listener; the rest follows the
	 * same pattern as the earlier steps.
	 */
	public static void showRegisterResultDialog(FragmentManager fM, String regResult_tag, int registChangeType, 
			Activity act,
			RegisterResultFragment.OnRegisterResultBtnClickListener registerResultBtnClickListener) {
		FragmentTransaction trans = fM.beginTransaction();
		RegisterResultFragment fragRegisterResult = (RegisterResultFragment) fM.findFragmentByTag(regResult_tag);
		if(fragRegisterResult == null){
			fragRegisterResult = RegisterResultFragment.newInstance(registChangeType);
			fragRegisterResult.setOnRegisterResultBtnClickListener(registerResultBtnClickListener);
			trans.addToBackStack(null);
			if(MyApplication.instance.isPad){
				fragRegisterResult.show(trans, regResult_tag);
			}else{
				trans.add(R.id.container_vvp_frag_with_title, fragRegisterResult, regResult_tag).commit();
				UITool.hideBookSetMenuBtnAtPhone(act);
			}
		}
		hideInput(act);
	}


	/**
	 * A lookup by tag prevents a second copy. Both buttons share one listener, which must tell
	 * them apart itself. Shown with show(fm, tag), this alert adds no back stack entry.
	 */
	public static void showNoWifiDialog(Resources res, FragmentManager fm, String noWifi_tag, VVPAlertDialog.OnAlertBtnClickListener alertBtnClickListener) {
		Fragment fragVVPAlertDialog = fm.findFragmentByTag(noWifi_tag);
		//按tag判断dialog是否已显示
		if(fragVVPAlertDialog == null){
			VVPAlertDialog fragAlert = VVPAlertDialog.newInstance(noWifi_tag,
					res.getString(R.string.not_wifi_pos_text), 
					res.getString(R.string.alert_dialog_cancel), 
					res.getString(R.string.not_wifi_msg), 
					res.getString(R.string.not_wifi_title),
					false, false);
			fragAlert.setNegBtnListener(alertBtnClickListener);
			fragAlert.setPosBtnListener(alertBtnClickListener);
			fragAlert.show(fm, noWifi_tag);
		}
	}

	/**
	 * Has a positive button text but null negative text and null title, and no listener is
	 * attached to it.
	 */
	public static void showBeenKickedDialog(Resources res, FragmentManager fM, String beenKickedDialog_tag) {
		Fragment fragVVPAlertDialog = fM.findFragmentByTag(beenKickedDialog_tag);
		if(fragVVPAlertDialog == null){
			VVPAlertDialog fragAlert = VVPAlertDialog.newInstance(beenKickedDialog_tag,
					res.getString(R.string.alert_dialog_ok), null, res.getString(R.string.error_text_1215), null,
					true, true);
			fragAlert.show(fM, beenKickedDialog_tag);
		}
	}
	
	/**
	 * There is no check by tag, so each call shows a new dialog even if one with that tag is
	 * already up. The listener and the release fields are set right after show, which only queues
	 * the dialog's transaction.
	 */
	public static void showKickMemberDialog(Resources res, FragmentManager fM, String checkKickAccountDialog_tag, VVPAlertDialog.OnAlertBtnClickListener alertBtnClickListener, String account, String pwd, int usertype, String loginToken) {
		VVPAlertDialog fragAlert = VVPAlertDialog.newInstance(checkKickAccountDialog_tag,
				res.getString(R.string.alert_dialog_continue), res.getString(R.string.alert_dialog_cancel), res.getString(R.string.error_text_1216), null,
				true, true);
		fragAlert.show(fM, checkKickAccountDialog_tag);
		fragAlert.setPosBtnListener(alertBtnClickListener);
		fragAlert.setReleaseDeviceFields(account, pwd, usertype, loginToken);
	}

	/**
	 * Uses the fixed tag "vvp_share" and does no check for an existing copy, so each call shows a
	 * new share dialog.
	 */
	public static void showShareDialog(String bookCoverPath, String bookIntro,
			String bookTitle, FragmentManager fm, int bookId, int companyId, int pageNo, long bookSerialNo) {
		
		ShareDialog.newInstance(bookCoverPath, bookIntro, bookTitle, bookId, companyId, pageNo, bookSerialNo)
			.show(fm, "vvp_share");
	}
	
	/**
	 * 个人中心所有frag移除，恢复为默认页
	 * 个人中心所有frag的操作都通过childfrgmanager来操作
	 * @param childManager
	 */
	public static void removePersonalFragToDefPage(FragmentManager childManager) {
		// These fixed tags must match the tags used by the showXxxFrag calls for the personal
		// center, or those pages are not found and stay in place.
		Fragment fragSetting = childManager.findFragmentByTag("frag_personal_setting");
		Fragment fragAgreement = childManager.findFragmentByTag("frag_personal_agreement");
		Fragment fragAboutUs = childManager.findFragmentByTag("frag_personal_about_us");
		Fragment fragEditInfo = childManager.findFragmentByTag("frag_personal_edit_info");
		Fragment fragMsg = childManager.findFragmentByTag("frag_personal_message");
		Fragment fragPurchase = childManager.findFragmentByTag("frag_personal_purchase");
		Fragment fragService = childManager.findFragmentByTag("frag_personal_service");
		Fragment fragActivate = childManager.findFragmentByTag("frag_personal_activate");
		FragmentTransaction trans = childManager.beginTransaction();
		if(fragSetting != null)
			trans.remove(fragSetting);
		if(fragAboutUs != null)
			trans.remove(fragAboutUs);
		if(fragAgreement != null)
			trans.remove(fragAgreement);
		if(fragEditInfo != null)
			trans.remove(fragEditInfo);
		if(fragMsg != null)
			trans.remove(fragMsg);
		if(fragPurchase != null)
			trans.remove(fragPurchase);
		if(fragService != null)
			trans.remove(fragService);
		if(fragActivate != null)
			trans.remove(fragActivate);
		// All found pages are removed in one transaction. commitAllowingStateLoss lets this run
		// after the state has been saved. Back stack entries are not popped here.
		trans.commitAllowingStateLoss();
	}
	
	/**
	 * On a phone each page is stacked with a back stack entry, so going back returns to the
	 * previous page. On a pad the container's content is replaced with no entry, so only one page
	 * shows at a time.
	 */
	private static void commitPersonalFragment(FragmentManager childManager, Fragment frag, String tag) {
		FragmentTransaction trans = childManager.beginTransaction();
		if(!MyApplication.instance.isPad){
			trans.addToBackStack(null);
			trans.add(R.id.personal_frag_container, frag, tag);
		}else{
			trans.replace(R.id.personal_frag_container, frag, tag);
		}
		trans.commit();
	}
	
	/**
	 * The lookup by tag makes repeated calls a no-op while the page exists. whetherForceGetData is
	 * only passed into the new page.
	 */
	public static void showPurchaseFrag(FragmentManager childManager, String purchase_tag, boolean whetherForceGetData) {
		Fragment fragPurchase = childManager.findFragmentByTag(purchase_tag);
		if(fragPurchase == null){
			fragPurchase = PurchaseFragment.newInstance(whetherForceGetData);
			commitPersonalFragment(childManager, fragPurchase, purchase_tag);
		}
	}

	public static void showMessageFrag(FragmentManager childManager, String message_tag) {
		Fragment fragMsg = childManager.findFragmentByTag(message_tag);
		if(fragMsg == null){
			fragMsg = MessageFragment.newInstance();
			commitPersonalFragment(childManager, fragMsg, message_tag);
		}
	}

	/**
	 * The cast is needed because the variable is typed as Fragment, and the listener must be set
	 * before commitPersonalFragment schedules the add.
	 */
	public static void showSettingFrag(FragmentManager childManager, String setting_tag, SettingFragment.OnSettingBtnClickListener listener) {
		Fragment fragSetting = childManager.findFragmentByTag(setting_tag);
		if(fragSetting == null){
			fragSetting = SettingFragment.newInstance();
			((SettingFragment)fragSetting).setOnSettingBtnClickListener(listener);
			commitPersonalFragment(childManager, fragSetting, setting_tag);
		}
	}

	/**
	 * Same guarded pattern as showSettingFrag, with the edit listener attached before commit.
	 */
	public static void showEditInfoFrag(FragmentManager childManager, String editInfo_tag, EditInfoFragment.OnEditInfoBtnClickListener listener) {
		Fragment fragEditInfo = childManager.findFragmentByTag(editInfo_tag);
		if(fragEditInfo == null){
			fragEditInfo = EditInfoFragment.newInstance();
			((EditInfoFragment)fragEditInfo).setOnEditInfoBtnClickListener(listener);
			commitPersonalFragment(childManager, fragEditInfo, editInfo_tag);
		}
	}

	public static void showAgreementFrag(FragmentManager childManager, String agreement_tag) {
		Fragment fragAgreement = childManager.findFragmentByTag(agreement_tag);
		if(fragAgreement == null){
			fragAgreement = AgreementFragment.newInstance();
			commitPersonalFragment(childManager, fragAgreement, agreement_tag);
		}
	}

	public static void showAboutUsFrag(FragmentManager childManager, String aboutUs_tag) {
		Fragment fragAboutUs = childManager.findFragmentByTag(aboutUs_tag);
		if(fragAboutUs == null){
			fragAboutUs = AboutUsFragment.newInstance();
			commitPersonalFragment(childManager, fragAboutUs, aboutUs_tag);
		}
	}

	/**
	 * On a pad, frag must be a VVPBaseDialogFragment or the cast throws, and show commits the
	 * transaction. On a phone it is added into the personal container with a back stack entry,
	 * like a page.
	 */
	private static void commitPersonalDialog(FragmentManager childManager, Fragment frag, String tag) {
		FragmentTransaction trans = childManager.beginTransaction();
		if(MyApplication.instance.isPad){
			((VVPBaseDialogFragment)frag).show(trans, tag);
		}else{
			trans.addToBackStack(null);
			trans.add(R.id.personal_frag_container, frag, tag).commit();
		}
	}

	/**
	 * Unlike the plain pages, this goes through commitPersonalDialog, so on a pad it appears as a
	 * dialog rather than replacing the container.
	 */
	public static void showModifyPwdFrag(FragmentManager childManager, String modifyPwd_tag, ModifyPasswordFragment.OnModifyPasswordBtnClickListener listener) {
		Fragment frag = childManager.findFragmentByTag(modifyPwd_tag);
		if(frag == null){
			frag = ModifyPasswordFragment.newInstance();
			((ModifyPasswordFragment)frag).setOnModifyPasswordBtnClickListener(listener);
			commitPersonalDialog(childManager, frag, modifyPwd_tag);
		}
	}

	public static void showModifyNameFrag(FragmentManager childManager, String modifyName_tag, ModifyNickNameFragment.OnModifyNickNameBtnClickListener listener) {
		Fragment frag = childManager.findFragmentByTag(modifyName_tag);
		if(frag == null){
			frag = ModifyNickNameFragment.newInstance();
			((ModifyNickNameFragment)frag).setOnModifyNickNameBtnClickListener(listener);
			commitPersonalDialog(childManager, frag, modifyName_tag);
		}
	}

	/**
	 * Shown as a page through commitPersonalFragment, guarded by its tag like the others.
	 */
	public static void showServiceFrag(FragmentManager childManager, String service_tag) {
		Fragment frag = childManager.findFragmentByTag(service_tag);
		if(frag == null){
			frag = ServiceFragment.newInstance();
			commitPersonalFragment(childManager, frag, service_tag);
		}
	}

	public static void showActivateFrag(FragmentManager childManager, String activate_tag) {
		Fragment frag = childManager.findFragmentByTag(activate_tag);
		if(frag == null){
			frag = ActivateFragment.newInstance();
			commitPersonalFragment(childManager, frag, activate_tag);
		}
	}

	/**
	 * Converts a byte count to megabytes with two decimals. 1572864 bytes becomes "1.50M". It does
	 * nothing if no fragment holds the tag, and a fragment that is not a SettingFragment makes the
	 * cast throw. result must not be null, because the division unboxes it.
	 */
	public static void setCacheSizeText(Long result, FragmentManager childManager, String tag) {
		SettingFragment frag = (SettingFragment) childManager.findFragmentByTag(tag);
		if(frag != null){
			DecimalFormat fnum = new DecimalFormat("0.00");
			frag.setCacheSize(fnum.format(result / 1024.0 / 1024.0) + "M");
		}
		
	}
	
}
