/*
 * Shows two pages in one container, a home page and a personal page, and switches between them by
 * showing one and hiding the other. A menu dialog triggers the switch through the
 * OnMenuClickListener callbacks. The inherited bookshelfCurPage field records the current page:
 * initFragment reads it to choose the visible page, and the click handlers update it before
 * swapping. Requests are tagged with a per-activity tag that survives recreation and is cancelled
 * on destroy. A back press first pops the fragment back stack, then the personal page's child
 * stack, and only then leads to a timed two-press exit.
 */
package com.bravano.vvportal.controller.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.controller.fragment.PersonalFragment;
import com.bravano.vvportal.controller.fragment.bookset.HomePageFragment;
import com.bravano.vvportal.controller.fragment.bookset.MenuFragment;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

public class BookSetActivity extends VVPShelfBaseActivity implements View.OnClickListener, MenuFragment.OnMenuClickListener  {

    /**
     * Tags let existing fragments be found again by findFragmentByTag after the activity is
     * recreated.
     */
    private static final String TAG_FRAG_HOME_PAGE = "frag_home_page";
    private static final String TAG_FRAG_MENU = "frag_menu";
    private static final String TAG_FRAG_PERSONAL_PAGE = "frag_personal_page";

    private View btnMenu;
    /**
     * Queue tag for this screen's requests; onDestroy cancels every request in the application
     * queue that carries it.
     */
    public String volleyTag;
    /**
     * Registered through setOnHomePageSelectedListener; onHomePageClick calls it without a null
     * check, so it has to be set before the menu's home entry is used.
     */
    private OnHomePageSelectedListener homePageSelectedListener;


    @Override
    protected void onDestroy() {
        if (volleyTag != null) {
            // Requests are cancelled before super.onDestroy so none of them completes against a
            // destroyed activity.
            MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the tag lets the recreated activity reuse it, so requests started before
        // recreation are still cancelled in onDestroy.
        outState.putString("key_frag_volley_tag",volleyTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tag is set first, before any fragment is created. commit() in initFragment only
        // schedules the transaction, so the container created by setContentView exists by the time
        // the fragments are attached.
        initVolleyTag(savedInstanceState);
        initFragment();
        setContentView(R.layout.activity_book_set);
        getViews();
        setListeners();
    }

    private void initVolleyTag(Bundle savedInstanceState) {
        if (savedInstanceState == null){
            // A fresh start builds a new tag from a fixed prefix plus the current millisecond
            // time.
            volleyTag = "act_book_set" + System.currentTimeMillis();
        } else {
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
        }
    }

    private void getViews() {
        btnMenu = findViewById(R.id.btn_menu);
    }

    private void initFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // After recreation the FragmentManager has already restored these fragments, so looking
        // them up by tag keeps a second copy from being added.
        HomePageFragment  homePageFragment = (HomePageFragment) fragmentManager.findFragmentByTag(TAG_FRAG_HOME_PAGE);
        PersonalFragment personalFragment = (PersonalFragment) fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);

        if (homePageFragment == null) {
            homePageFragment = HomePageFragment.newInstance();
            fragmentTransaction.add(R.id.container_vvp_frag_with_title, homePageFragment, TAG_FRAG_HOME_PAGE);
        }

        if (personalFragment == null) {
            personalFragment = PersonalFragment.newInstance();
            fragmentTransaction.add(R.id.container_vvp_frag_with_title, personalFragment, TAG_FRAG_PERSONAL_PAGE);
        }

        // Both fragments share one container, so only the show/hide in initPageVisible decides
        // which one is seen.
        initPageVisible(fragmentTransaction,homePageFragment,personalFragment);
    }

    private void initPageVisible(FragmentTransaction fragmentTransaction, HomePageFragment homePageFragment, PersonalFragment personalFragment) {
        // Any page value other than PAGE_BOOK_SET_HOME falls to the personal-page branch.
        if (bookshelfCurPage == Const.PAGE_BOOK_SET_HOME) {
            fragmentTransaction.show(homePageFragment).hide(personalFragment).commit();
            // The personal listener may not be registered yet during onCreate, hence the null
            // checks here.
            if (onPersonalPageSelectedListener != null) {
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
            }
        } else {
            fragmentTransaction.hide(homePageFragment).show(personalFragment).commit();
            if (onPersonalPageSelectedListener != null) {
                onPersonalPageSelectedListener.onPersonalPageSelected();
            }
        }

    }

    private void setListeners() {
        // A menu dialog restored after recreation still points at the old activity, so its
        // listener is reattached here.
        resetMenuFragmentListener();
        btnMenu.setOnClickListener(this);
    }

    private void resetMenuFragmentListener() {
        MenuFragment fragment = (MenuFragment) fragmentManager.findFragmentByTag(TAG_FRAG_MENU);
        if (fragment != null) {
            fragment.setOnMenuClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_menu:
                showMenu();
                break;
            default:
                break;
        }
    }

    private void showMenu() {
        MenuFragment menuFragment = MenuFragment.getInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The listener is set before show so the dialog's clicks reach this activity.
        menuFragment.setOnMenuClickListener(this);
        menuFragment.show(fragmentTransaction, TAG_FRAG_MENU);
    }

    //OnMenuClickListener
    @Override
    public void onHomePageClick() {
        // A click on the page already showing is ignored, so no transaction or selection callback
        // runs twice.
        if (bookshelfCurPage != Const.PAGE_BOOK_SET_HOME) {
            bookshelfCurPage = Const.PAGE_BOOK_SET_HOME;
            showHomePage();
            // Restores the menu button on phones; on tablets the call returns without change.
            showMenuBtnAtPhone();
            // Neither listener is null-checked here, unlike in initPageVisible.
            onPersonalPageSelectedListener.onPersonalPageNotSelected();
            homePageSelectedListener.onHomePageSelected();
        }
    }

    @Override
    public void onPersonalPageClick() {
        if (bookshelfCurPage != Const.PAGE_PERSONAL) {
            bookshelfCurPage = Const.PAGE_PERSONAL;
            showPersonalPage();
            onPersonalPageSelectedListener.onPersonalPageSelected();
        }
    }

    private void showHomePage() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        HomePageFragment primaryFrag = (HomePageFragment) fragmentManager.findFragmentByTag(TAG_FRAG_HOME_PAGE);
        PersonalFragment personalFrag = (PersonalFragment) fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);

        // A fade transition plays when the pages swap.
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.show(primaryFrag).hide(personalFrag).commit();
    }

    private void showPersonalPage() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        HomePageFragment primaryFrag = (HomePageFragment) fragmentManager.findFragmentByTag(TAG_FRAG_HOME_PAGE);
        PersonalFragment personalFrag = (PersonalFragment) fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.hide(primaryFrag).show(personalFrag).commit();
    }

    public void hideMenuBtn() {
        btnMenu.setVisibility(View.INVISIBLE);
    }

    public void showMenuBtnAtPhone() {
        if (MyApplication.instance.isPad) {return;}

        btnMenu.setVisibility(View.VISIBLE);
    }

    /**
     * After a child fragment is popped, the button reappears only when the personal page reports
     * through isLastFrag.
     */
    public void showMenuBtnWhenPopFragAtPhone() {
        if (MyApplication.instance.isPad) {return;}

        PersonalFragment personalFrag = (PersonalFragment) fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);
        if (personalFrag != null) {
            boolean isLast = personalFrag.isLastFrag();
            if (isLast) {
                btnMenu.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The count is read after the superclass has handled the press.
        int backStackCount = fragmentManager.getBackStackEntryCount();

        if (backStackCount == 0) {
            whetherCheckQuit();
        } else {
            // A count of 1 means the pop below empties the stack, so the menu button is restored
            // on phones first.
            if (backStackCount == 1) {
                showMenuBtnAtPhone();
            }
            fragmentManager.popBackStackImmediate();
        }
    }

    //判断是否可以退出
    private void whetherCheckQuit() {

        // Stays true unless the personal page consumes the press by popping one of its own child
        // fragments.
        boolean check = true;

        if (bookshelfCurPage == Const.PAGE_PERSONAL) {
            PersonalFragment personalFrag = (PersonalFragment) fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);
            if (personalFrag != null) {
                // popChildFragment returns false when it popped a child, and in that case this
                // press does not count toward quitting.
                boolean isTop = personalFrag.popChildFragment();
                if (!isTop) check = false;
            }
        }

        if (check) {checkQuitTime();}
    }

    private void checkQuitTime() {
        long currentTime = System.currentTimeMillis();
        // Two presses within 2000 ms quit. Example: a press at time t shows the toast; a second at
        // t+1500 gives 1500, not over 2000, so downloads stop and the activity finishes; a second
        // at t+2500 shows the toast again and restarts the timer.
        if (currentTime - backKeyTouchTime > 2000) {
            showToast(R.string.primary_back_key);
            backKeyTouchTime = currentTime;
        } else {
            BookViewerWorker.getInstance().stopDownloadAll();
            finish();
        }
    }

    public void alipay(int bookId, int type, String name, String price, String companyIdentifier, String identifier, int companyId, String cover) {
        // Without a network the pay fragment is never opened and an error toast is shown.
        if (RequestWorker.networkIsAvailable()) {
            showPayFragment(bookId,type,name,price,companyIdentifier,identifier,companyId,cover);
        } else {
            networkErrorToast();
        }
    }

    public void setOnHomePageSelectedListener(OnHomePageSelectedListener mListener) {
        this.homePageSelectedListener = mListener;
    }

    /**
     * Implemented by whatever registers through setOnHomePageSelectedListener; called when the
     * menu switches back to the home page.
     */
    public interface OnHomePageSelectedListener {
        void onHomePageSelected();
    }

}
