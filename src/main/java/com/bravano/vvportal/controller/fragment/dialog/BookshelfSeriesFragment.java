/*
 * Shows one bookshelf series in a dialog, paging through its books with a ViewPager and a circle
 * indicator. onCreate reads the series id and pay flag from the arguments built by getInstance and
 * registers a local receiver. onCreateView wires the pager with an empty adapter and broadcasts a
 * data request. The reply broadcast carries a Series that fills the name and replaces the adapter,
 * and later item-update broadcasts that touch this series send the same request again. onStart
 * sizes the window differently for pads and phones.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.viewpager.adapter.bookstore.AdapterBookshelfSeries;
import com.bravano.vvportal.worker.FragmentWorker;
import com.viewpagerindicator.CirclePageIndicator;

public class BookshelfSeriesFragment extends VVPBaseDialogFragment {
    private VVPBaseActivity mActivity;
    private BookshelfSeriesReceiver mReceiver;

    private TextView seriesName;
    private ViewPager pager;
    private Series series;

    private int seriesId;
    private int payFlag;

    /**
     * Packs the series id under "data" and the pay flag under "payFlag"; onCreate reads them back
     * with the same keys.
     */
    public static BookshelfSeriesFragment getInstance(int seriesId, int payFlag) {
        BookshelfSeriesFragment frag = new BookshelfSeriesFragment();
        Bundle args = new Bundle();
        args.putInt("data", seriesId);
        args.putInt("payFlag", payFlag);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for toasts, for the window frame used in sizing and for the receiver's delayed
        // resend; the cast requires the host to be a VVPBaseActivity.
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver set up in initReceiver so no broadcast reaches this fragment
        // after it is destroyed.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // These defaults apply only when there is no arguments bundle: id -1 closes the dialog
        // below, and the pay flag is 1.
        seriesId = -1;
        payFlag = 1;
        if (args != null) {
            seriesId = args.getInt("data");
            payFlag = args.getInt("payFlag");
        }

        // Without a valid id there is nothing to load, so the dialog is dismissed with a toast and
        // no receiver is registered.
        if (seriesId == -1) {
            dismissAllowingStateLoss();
            mActivity.showToast(R.string.error_text_series_open_fail);
        } else {
            // Registering here, before onCreateView sends the request, lets the receiver catch the
            // reply.
            initReceiver();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setDimAmount(0.8f);
        View view = inflater.inflate(R.layout.dialog_bookshelf_series, container, false);
        pager = view.findViewById(R.id.pager_series_dialog);
        CirclePageIndicator mIndicator = view.findViewById(R.id.series_dialog_pager_indicator);
        // Starts with a null series so the pager and indicator are wired before data arrives; the
        // receiver swaps in a filled adapter later.
        AdapterBookshelfSeries adapter = new AdapterBookshelfSeries(getChildFragmentManager(), null);
        pager.setAdapter(adapter);
        mIndicator.setViewPager(pager);
        seriesName = view.findViewById(R.id.series_dialog_name);
        // Sent last, once pager and seriesName exist, because the reply writes into both.
        getShelfSeriesData();
        return view;
    }

    /**
     * Requests the series by id and pay flag over a local broadcast; the result arrives as
     * "action_bs_series_return_data" in BookshelfSeriesReceiver, not as a return value.
     */
    private void getShelfSeriesData() {
        Intent intent = new Intent("action_bs_series_get_data");
        intent.putExtra("key_bookshelf_series_id", seriesId);
        intent.putExtra("key_bookshelf_pay_status", payFlag);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        setDialogSize();
    }

    private void setDialogSize() {
        Resources resources = getResources();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        float height, width;

        // Pads use fixed dimension resources; in landscape, a screen shorter than the configured
        // height gets a height of 1000 pixels instead.
        if (MyApplication.instance.isPad) {
            height = resources.getDimension(R.dimen.series_dialog_height);
            width = resources.getDimension(R.dimen.series_dialog_width);
            if (DeviceInfoTool.screenIsLand()) {
                DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();
                int h = displayMetrics.heightPixels;
                if (h < height) height = 1000;
            }
        } else {
            // On phones the dialog spans the short side of the window and is anchored to the
            // bottom.
            Rect rectangle = new Rect();
            Window mActivityWindow = mActivity.getWindow();
            mActivityWindow.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int statusBarHeight = rectangle.top;
            float headH = resources.getDimension(R.dimen.bs_head_height);
            float nameH = resources.getDimension(R.dimen.bs_series_dialog_name_height);
            float nameMargin = resources.getDimension(R.dimen.bs_series_dialog_name_margin);

            width = MyApplication.instance.windowShortPixels;
            // Height is the long window side minus the header and the status bar, plus the name
            // row and its margin; for example 1920 - 120 - 60 + 80 + 20 gives 1840 pixels.
            height = MyApplication.instance.windowLongPixels - headH - statusBarHeight + nameH + nameMargin;
            window.setGravity(Gravity.BOTTOM);
        }

        window.setLayout((int) width, (int) height);
    }

    private void initReceiver() {
        mReceiver = new BookshelfSeriesReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_bs_series_return_data");
        mFilter.addAction("update_not_exist_item_success");
        mFilter.addAction("update_item_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * Reloads only when an update concerns this dialog: a series update must match seriesId, and a
     * book update must name an id in the loaded series' book id list, so book updates are ignored
     * until the first series has arrived.
     */
    private void handleUpdateItem(Intent intent) {
        int type = intent.getIntExtra("bundle_key_item_key", -1);
        int id = intent.getIntExtra("bundle_key_item_id", -1);

        // type 2: series item, type 1: book item
        if (type == Const.ITEM_TYPE_SERIES && id == seriesId) {
            getShelfSeriesData();
        } else if (type == Const.ITEM_TYPE_BOOK && series != null) {
            if (BookStoreAndSetDAO.splitIds(series.bookIdStr).contains(id)) getShelfSeriesData();
        }
    }

    class BookshelfSeriesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, this receiver does nothing
            // more with the intent.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();

                switch (action) {
                    case "action_bs_series_return_data":
                        series = (Series) intent.getSerializableExtra("key_data_frag_data");
                        if (series != null) {
                            // Only the two optional series types are shown; any other type, or a
                            // missing Series, closes the dialog with a toast.
                            if (series.type == Const.SERIES_TYPE_CLOUD_OPTIONAL || series.type == Const.SERIES_TYPE_OPTIONAL) {
                                TextTool.setText(seriesName, series.name);
                                // The new adapter replaces the placeholder, so the pages are
                                // rebuilt for the loaded series.
                                pager.setAdapter(new AdapterBookshelfSeries(getChildFragmentManager(), series));
                            } else {
                                mActivity.showToast(R.string.bookshelf_series_dialog_data_type_error);
                                dismissAllowingStateLoss();
                            }
                        } else {
                            mActivity.showToast(R.string.bookshelf_series_dialog_data_error);
                            dismissAllowingStateLoss();
                        }
                        break;
                    case "update_item_success":
                    case "update_not_exist_item_success":
                        handleUpdateItem(intent);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
