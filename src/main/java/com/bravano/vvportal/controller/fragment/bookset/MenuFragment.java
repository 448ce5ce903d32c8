/*
 * Left-side dialog menu whose two buttons report a home-page or personal-page choice to a listener
 * and then dismiss the dialog. The listener comes from setOnMenuClickListener and must be set
 * before the user can tap. onStart sizes the window to full screen height and slides it in from
 * the left, with width depending on phone or tablet.
 */
package com.bravano.vvportal.controller.fragment.bookset;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;

public class MenuFragment extends VVPBaseDialogFragment implements View.OnClickListener {
    private View btnPersonal;
    private View btnPrimary;

    private OnMenuClickListener menuClickListener;

    public static MenuFragment getInstance() {
        return new MenuFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog style is applied before the layout is inflated into it.
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.fragment_book_set_menu, container, false);
        setViews(view);
        setListeners();
        return view;
    }

    private void setListeners() {
        btnPersonal.setOnClickListener(this);
        btnPrimary.setOnClickListener(this);
    }

    private void setViews(View view) {
        btnPersonal = view.findViewById(R.id.btn_book_set_menu_personal_page);
        btnPrimary = view.findViewById(R.id.btn_book_set_menu_primary_page);
    }

    @Override
    public void onStart() {
        super.onStart();
        setDialogSize();
    }

    private void setDialogSize() {
        DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();
        Resources resources = getResources();
        Window window = getDialog().getWindow();
        window.setWindowAnimations(R.style.left_menu_anim);
        window.setGravity(Gravity.LEFT);
        // A phone 1080 px wide gets a 756 px menu (70%); a pad uses the fixed single_menu_width
        // dimension.
        int height = displayMetrics.heightPixels;
        int width;
        if (!MyApplication.instance.isPad) {
            width = (int) (displayMetrics.widthPixels * 0.7);
        } else {
            width = (int)resources.getDimension(R.dimen.single_menu_width);
        }
        window.setLayout(width, height);
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.menuClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped, so a button cannot fire the listener twice.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_book_set_menu_primary_page:
                // Assumes setOnMenuClickListener was called; otherwise this throws. Dismissing
                // with state loss allowed also works after the host has saved its state.
                menuClickListener.onHomePageClick();
                dismissAllowingStateLoss();
                break;

            case R.id.btn_book_set_menu_personal_page:
                menuClickListener.onPersonalPageClick();
                dismissAllowingStateLoss();
                break;
        }
    }

    public interface OnMenuClickListener {
        void onHomePageClick();
        void onPersonalPageClick();
    }

}
