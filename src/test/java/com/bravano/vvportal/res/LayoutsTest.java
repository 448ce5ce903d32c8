package com.bravano.vvportal.res;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bravano.vvportal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every layout the screens inflate holds the views they look up, of the types they cast them to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    private static final String CV = "com.bravano.vvportal.customview.";
    private static final String PTR = CV + "pullrefreshlayout.PullRefreshRecyclerView";
    private static final String NIV = "com.android.volley.toolbox.NetworkImageView";
    private static final String RV = "android.support.v7.widget.RecyclerView";
    private static final String VP = "android.support.v4.view.ViewPager";
    private static final String CPI = "com.viewpagerindicator.CirclePageIndicator";
    private static final String TV = "android.widget.TextView";
    private static final String IV = "android.widget.ImageView";
    private static final String RL = "android.widget.RelativeLayout";
    private static final String LL = "android.widget.LinearLayout";
    private static final String V = "android.view.View";

    // layout, then pairs of view id and the type the code casts it to
    private static final Object[][] LAYOUTS = {
        {R.layout.layout_toast, R.id.tv_toast, TV, R.id.iv_toast, IV},
        {R.layout.activity_book_set, R.id.btn_menu, V, R.id.container_vvp_frag_with_title, "android.view.ViewGroup"},
        {R.layout.activity_primary, R.id.pager_primary_fragment, CV + "PrimaryPager", R.id.rl_bottom_bar, CV + "BookStoreBottomBar",
            R.id.btn_recommend, V, R.id.btn_discover, V, R.id.btn_bookshelf, V, R.id.btn_personal, V,
            R.id.container_vvp_frag_with_title, "android.view.ViewGroup"},
        {R.layout.fragment_message, R.id.ptr_message, PTR},
        {R.layout.fragment_purchase, R.id.ptr_purchase, PTR},
        {R.layout.fragment_service, R.id.ptr_service, PTR},
        {R.layout.fragment_home_page, R.id.ptr_rv_home_page, PTR, R.id.iv_single_bg, IV},
        {R.layout.fragment_book_set_menu, R.id.btn_book_set_menu_personal_page, V, R.id.btn_book_set_menu_primary_page, V},
        {R.layout.fragment_discover_category, R.id.discover_category_ptr, PTR},
        {R.layout.fragment_discover_pop, R.id.ptr_discover_pop, PTR},
        {R.layout.fragment_recommend, R.id.ptr_recommend, PTR, R.id.btn_rec_search, IV, R.id.rl_rec_title, V,
            R.id.frag_container_rec, "android.view.ViewGroup"},
        {R.layout.dialog_bookshelf_series, R.id.pager_series_dialog, VP, R.id.series_dialog_pager_indicator, CPI,
            R.id.series_dialog_name, TV},
        {R.layout.dialog_date_picker, R.id.tv_date_picker_title, TV, R.id.date_picker, "android.widget.DatePicker"},
        {R.layout.dialog_gender_picker, R.id.tv_gender_picker_title, TV, R.id.gender_radio, "android.widget.RadioGroup",
            R.id.gender_male, "android.widget.RadioButton", R.id.gender_female, "android.widget.RadioButton"},
        {R.layout.dialog_province_picker, R.id.tv_province_picker_title, TV, R.id.tv_province_picker_province, TV,
            R.id.rv_province_picker, RV},
        {R.layout.dialog_login, R.id.btn_login_dismiss_dialog, V, R.id.btn_login_return_back, V, R.id.btn_login_login, V,
            R.id.btn_login_register, V, R.id.btn_login_forget_password, V, R.id.et_login_account, "android.widget.EditText",
            R.id.et_login_password, "android.widget.EditText", R.id.ic_lgoin_account_alert, V, R.id.tv_lgoin_account_alert, TV},
        {R.layout.dialog_pay, R.id.btn_pay_dismiss_dialog, V, R.id.iv_pay_cover, NIV, R.id.tv_pay_item_name, TV,
            R.id.tv_pay_item_price, TV, R.id.tv_pay_tips, TV, R.id.tv_pay_login_member_buy, TV, R.id.tv_pay_guest_buy, TV},
        {R.layout.dialog_third_party_login, R.id.btn_third_login_dismiss_dialog, V, R.id.btn_third_party_login_qq, V,
            R.id.btn_third_party_login_vvp, V},
        {R.layout.fragment_big_banner, R.id.iv_big_banner, IV, R.id.mask_big_banner, V, R.id.iv_big_banner_blur, IV},
        {R.layout.holder_big_banner, R.id.vp_book_set_big_banner, CV + "bigbannerpager.BigBannerViewPager",
            R.id.indicator_big_banner, CV + "bigbannerpager.BigBannerIndicator", R.id.cntb_big_banner, CV + "ChannelNameTitleBar",
            R.id.tv_channel_name_bar, TV},
        {R.layout.holder_big_cover, R.id.vp_book_set_big_cover, VP, R.id.indicator_book_set, CPI,
            R.id.cntb_big_cover, CV + "ChannelNameTitleBar", R.id.rl_indicator_book_set, V},
        {R.layout.holder_big_img, R.id.vp_big_img, VP, R.id.indicator_book_set, CPI, R.id.cntb_big_img, CV + "ChannelNameTitleBar",
            R.id.rl_indicator_book_set, V},
        {R.layout.holder_book_set_list_slide, R.id.cntb_list_slide, CV + "ChannelNameTitleBar", R.id.lsb_list_slide,
            CV + "ListSwitchButton", R.id.vp_list_slide, VP, R.id.indicator_book_set, CPI, R.id.rl_indicator_book_set, V},
        {R.layout.holder_book_set_list_spread, R.id.rv_list_spread, RV, R.id.lsb_list_spread, CV + "ListSwitchButton",
            R.id.cntb_list_spread, CV + "ChannelNameTitleBar"},
        {R.layout.layout_book_set_list_slide, R.id.rv_list_slide, RV},
        {R.layout.holder_book_set_big_list_book, R.id.rl_list_item_book, RL, R.id.card_list_item_book, V, R.id.iv_pay_cover, NIV,
            R.id.tv_list_item_action, TV, R.id.tv_list_item_book_name, TV, R.id.tv_list_item_current_price, TV,
            R.id.tv_list_item_original_price, TV},
        {R.layout.holder_book_set_small_list_book, R.id.rl_list_item_book, RL, R.id.card_list_item_book, V, R.id.iv_pay_cover, NIV,
            R.id.tv_list_item_action, TV, R.id.tv_list_item_book_name, TV, R.id.tv_list_item_current_price, TV,
            R.id.tv_list_item_original_price, TV},
        {R.layout.holder_channel_none},
        {R.layout.holder_banner_normal, R.id.iv_barnner_normal_left, NIV, R.id.iv_barnner_normal_right, NIV,
            R.id.break_line_banner_normal, V},
        {R.layout.holder_banner_normal_phone, R.id.iv_barnner_normal_left, NIV, R.id.iv_barnner_normal_right, NIV},
        {R.layout.holder_banner_small, R.id.iv_barnner_small_first, NIV, R.id.iv_barnner_small_second, NIV,
            R.id.iv_barnner_small_third, NIV, R.id.iv_barnner_small_fourth, NIV, R.id.break_line_banner_small, V},
        {R.layout.holder_banner_small_phone, R.id.iv_barnner_small_first, NIV, R.id.iv_barnner_small_second, NIV,
            R.id.iv_barnner_small_third, NIV, R.id.iv_barnner_small_fourth, NIV},
        {R.layout.holder_banner_slider, R.id.rv_discover_pop_slider, RV, R.id.tv_slider_more, TV, R.id.tv_slider_title, TV},
        {R.layout.holder_more_book, R.id.more_book_bl, V, R.id.item_book_cover, NIV, R.id.more_book_book_name, TV,
            R.id.more_book_book_intro, TV, R.id.tv_more_book_original_price, TV, R.id.tv_more_book_current_price, TV,
            R.id.more_book_book_author, TV},
        {R.layout.holder_series_detail_header, R.id.series_detail_series_cover, NIV, R.id.series_detail_series_intro, TV,
            R.id.series_detail_header_btn, V, R.id.tv_series_ori_price, TV, R.id.tv_series_cur_price, TV,
            R.id.tv_series_add_col, TV, R.id.tv_series_free, TV, R.id.ll_series_detail, V},
        {R.layout.holder_discover_category, R.id.ll_discover_category_child, LL, R.id.tv_discover_category_title, TV,
            R.id.tv_discover_category_count, TV},
        {R.layout.item_view_group_ll},
        {R.layout.item_discover_category_child, R.id.tv_discover_category_child_name, TV, R.id.tv_discover_category_child_count, TV},
        {R.layout.fragment_big_cover, R.id.btn_big_cover_action, IV, R.id.iv_big_cover, CV + "LocalNIV"},
        {R.layout.fragment_big_img, R.id.iv_big_img, NIV, R.id.btn_big_img_action, IV, R.id.tv_big_img_book_name, TV,
            R.id.tv_big_img_current_price, TV, R.id.tv_big_img_original_price, TV, R.id.tv_big_img_intro, TV},
        {R.layout.holder_message}, {R.layout.holder_no_purchase}, {R.layout.holder_purchase},
        {R.layout.layout_book_mark},
        {R.layout.fullscreen_video},
        {R.layout.viewer_activity_loading},
        {R.layout.small_video_layout, R.id.vv_video_view, "android.widget.VideoView", R.id.rl_video_download_progress, RL,
            R.id.iv_video_first_image, IV, R.id.vi_video_center_play, IV, R.id.ll_video_top_bar, LL,
            R.id.tv_video_current_time, TV, R.id.sb_video_time_progress, "android.widget.SeekBar",
            R.id.tv_video_remaining_time, TV, R.id.iv_video_zoom_button, IV, R.id.iv_video_close_button, IV,
            R.id.ll_video_bottom_bar, RL, R.id.iv_video_play_pause_button, IV, R.id.iv_video_volume_btn, IV,
            R.id.sb_video_volume_progress, "android.widget.SeekBar"},
    };

    @Test
    public void layoutsHoldTheViewsTheCodeCasts() throws Exception {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (Object[] spec : LAYOUTS) {
            String name = ctx.getResources().getResourceEntryName((Integer) spec[0]);
            View root = inflater.inflate((Integer) spec[0], new FrameLayout(ctx), false);
            for (int i = 1; i < spec.length; i += 2) {
                String idName = ctx.getResources().getResourceEntryName((Integer) spec[i]);
                View v = root.findViewById((Integer) spec[i]);
                assertNotNull(name + " lacks " + idName, v);
                assertTrue(name + ": " + idName + " is " + v.getClass().getName(),
                        Class.forName((String) spec[i + 1]).isInstance(v));
            }
        }
        // the root of the book mark is the chip; the video box's root carries its id
        assertTrue(inflater.inflate(R.layout.layout_book_mark, new FrameLayout(ctx), false) instanceof android.widget.TextView);
        assertTrue(inflater.inflate(R.layout.item_view_group_ll, null) instanceof android.widget.LinearLayout);
        assertTrue(inflater.inflate(R.layout.fullscreen_video, new FrameLayout(ctx), false) instanceof android.widget.RelativeLayout);
        assertTrue(inflater.inflate(R.layout.small_video_layout, null).getId() == R.id.rl_small_video_layout);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void isPadOnlyOnWideScreens() {
        assertTrue(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.isPad));
    }

    @Test
    public void isPadFalseOnPhones() {
        assertFalse(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.isPad));
    }
}
