/*
 * The page reads MyApplication.instance.member whenever it draws and never changes it itself. A
 * picker result or an avatar pick is compared with the member, and only a changed value is sent
 * through EditInfoWorker.saveUserInfo. The outcome comes back as a local broadcast, which
 * EditInfoReceiver filters by worker flag and field type before it toasts and redraws. The avatar
 * is copied, cropped and scaled on the shared executor and handed back to the main thread through
 * mHandler. Nickname and password clicks go to the host's listener.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.fragment.dialog.DatePickerFragment;
import com.bravano.vvportal.controller.fragment.dialog.GenderPickerFragment;
import com.bravano.vvportal.controller.fragment.dialog.ProvincePickerFragment;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.clicklistener.OnPickerFinishClickListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.EditInfoWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Profile editing: the member's avatar, nickname, gender, birth date and province, its account and the
 * password entry. Each change is saved on the server (EditInfoWorker.saveUserInfo), which updates
 * the member; this page shows the member again when the save succeeds.
 */
public class EditInfoFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener, OnPickerFinishClickListener {
    /**
     * Request code of the image pick, matched again in onActivityResult.
     */
    private static final int REQUEST_PICK_HEAD = 41;
    /**
     * Side in pixels of the square avatar that is uploaded.
     */
    private static final int HEAD_SIZE = 200;
    private static final String TAG_DATE = "frag_picker_date";
    private static final String TAG_GENDER = "frag_picker_gender";
    private static final String TAG_PROVINCE = "frag_picker_province";

    private VVPBaseActivity mActivity;
    /**
     * Set by the host; while it is null, the nickname and password buttons do nothing.
     */
    private OnEditInfoBtnClickListener mListener;
    private EditInfoReceiver mReceiver;
    private Handler mHandler;

    private ImageView ivHead;
    private TextView tvNickname;
    private TextView tvGender;
    private TextView tvBirthday;
    private TextView tvProvince;
    private TextView tvAccount;

    public static EditInfoFragment newInstance() {
        return new EditInfoFragment();
    }

    public void setOnEditInfoBtnClickListener(OnEditInfoBtnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the main thread, so executor work posted through it runs there.
        // onDestroy removes pending posts, so no avatar result lands after the page is gone.
        mHandler = new Handler();
        // Pickers that the system recreated have lost their listener.
        FragmentManager fm = getChildFragmentManager();
        // Pickers are shown on the child fragment manager under these tags, so after a recreation
        // they are found here and get this page as their listener again.
        Fragment f = fm.findFragmentByTag(TAG_DATE);
        if (f != null) ((DatePickerFragment) f).setOnPickerFinishClickListener(this);
        f = fm.findFragmentByTag(TAG_GENDER);
        if (f != null) ((GenderPickerFragment) f).setOnPickerFinishClickListener(this);
        f = fm.findFragmentByTag(TAG_PROVINCE);
        if (f != null) ((ProvincePickerFragment) f).setOnPickerFinishClickListener(this);

        mReceiver = new EditInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_worker_edit_info_success");
        filter.addAction("action_worker_edit_info_fail");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_info, container, false);
        view.setOnTouchListener(this);
        ivHead = view.findViewById(R.id.iv_edit_info_head);
        tvNickname = view.findViewById(R.id.tv_edit_info_nickname);
        tvGender = view.findViewById(R.id.tv_edit_info_gender);
        tvBirthday = view.findViewById(R.id.tv_edit_info_birthday);
        tvProvince = view.findViewById(R.id.tv_edit_info_province);
        tvAccount = view.findViewById(R.id.tv_edit_info_account);
        view.findViewById(R.id.btn_edit_info_head).setOnClickListener(this);
        view.findViewById(R.id.btn_edit_info_nickname).setOnClickListener(this);
        view.findViewById(R.id.btn_edit_info_gender).setOnClickListener(this);
        view.findViewById(R.id.btn_edit_info_birthday).setOnClickListener(this);
        view.findViewById(R.id.btn_edit_info_province).setOnClickListener(this);
        view.findViewById(R.id.btn_edit_info_password).setOnClickListener(this);
        refreshViews();
        return view;
    }

    private void refreshViews() {
        Member m = MyApplication.instance.member;
        String notSet = getString(R.string.personal_not_set);
        // Each field falls back to the not-set text: an empty nickname, a gender that is neither
        // constant, birthday 0, or a province outside 1..provinces.length.
        tvNickname.setText(TextUtils.isEmpty(m.nickname) ? notSet : m.nickname);
        tvGender.setText(m.gender == Const.GENDER_MALE ? getString(R.string.gender_male) : m.gender == Const.GENDER_FEMALE ? getString(R.string.gender_female) : notSet);
        // birthday is in seconds and Date takes milliseconds, so it is multiplied by 1000:
        // 946684800 shows as 2000-01-01 when the default time zone is UTC.
        tvBirthday.setText(m.birthday == 0 ? notSet : dateFormat().format(new Date(m.birthday * 1000)));
        String[] provinces = getResources().getStringArray(R.array.personal_provinces);
        // province is 1-based: 1 shows provinces[0], while 0 and values past the array length show
        // not-set.
        tvProvince.setText(m.province > 0 && m.province <= provinces.length ? provinces[m.province - 1] : notSet);
        tvAccount.setText(m.account);
        PersonalFragment.setHeadImage(ivHead, m);
    }

    private static SimpleDateFormat dateFormat() {
        // A fresh formatter is made each call. The same pattern parses picker dates in
        // onDatePickerFinishClick, so a date in any other form only logs a ParseException.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick returns true, the click opens nothing.
        if (UITool.quickClick()) return;
        FragmentManager fm = getChildFragmentManager();
        switch (v.getId()) {
            case R.id.btn_edit_info_head:
                // The picked image comes back to onActivityResult under REQUEST_PICK_HEAD.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, REQUEST_PICK_HEAD);
                break;
            case R.id.btn_edit_info_nickname:
                if (mListener != null) mListener.onModifyNickNameClick();
                break;
            case R.id.btn_edit_info_password:
                if (mListener != null) mListener.onModifyPasswordClick();
                break;
            case R.id.btn_edit_info_gender:
                GenderPickerFragment gender = GenderPickerFragment.newInstance();
                gender.setOnPickerFinishClickListener(this);
                gender.show(fm, TAG_GENDER);
                break;
            case R.id.btn_edit_info_birthday:
                DatePickerFragment date = DatePickerFragment.newInstance();
                date.setOnPickerFinishClickListener(this);
                date.show(fm, TAG_DATE);
                break;
            case R.id.btn_edit_info_province:
                ProvincePickerFragment province = ProvincePickerFragment.newInstance();
                province.setOnPickerFinishClickListener(this);
                province.show(fm, TAG_PROVINCE);
                break;
        }
    }

    private boolean canSave() {
        // Every save checks the network first; without it the error toast shows and nothing is
        // sent.
        if (RequestWorker.networkIsAvailable()) return true;
        mActivity.networkErrorToast();
        return false;
    }

    // OnPickerFinishClickListener: the server keeps the date in seconds, gender 1/2, province by number

    @Override
    public void onDatePickerFinishClick(String date) {
        try {
            // The picked day at midnight in the default time zone, in seconds: "2000-01-01" gives
            // 946684800 in UTC. A date equal to the stored birthday sends nothing.
            long seconds = dateFormat().parse(date).getTime() / 1000;
            if (seconds != MyApplication.instance.member.birthday && canSave()) {
                EditInfoWorker.saveUserInfo(EditInfoWorker.TYPE_INFO_DATE, String.valueOf(seconds));
            }
        } catch (ParseException e) {
            LogTool.error(e);
        }
    }

    @Override
    public void onGenderPickerFinishClick(String gender) {
        // Only the female label maps to GENDER_FEMALE; any other string, the male label included,
        // maps to GENDER_MALE.
        int value = gender.equals(getString(R.string.gender_female)) ? Const.GENDER_FEMALE : Const.GENDER_MALE;
        if (value != MyApplication.instance.member.gender && canSave()) {
            EditInfoWorker.saveUserInfo(EditInfoWorker.TYPE_INFO_GEND, String.valueOf(value));
        }
    }

    @Override
    public void onProvincePickerFinishClick(String province) {
        // indexOf gives -1 for a name that is not in the array, so value is 0 and nothing is sent.
        // The first province gives 1, matching refreshViews.
        int value = Arrays.asList(getResources().getStringArray(R.array.personal_provinces)).indexOf(province) + 1;
        if (value > 0 && value != MyApplication.instance.member.province && canSave()) {
            EditInfoWorker.saveUserInfo(EditInfoWorker.TYPE_INFO_PROV, String.valueOf(value));
        }
    }

    // ---- the avatar: the chosen picture is copied, cut square, scaled and uploaded ----

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that carries a uri goes on; a cancelled pick changes nothing.
        if (requestCode != REQUEST_PICK_HEAD || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        if (!canSave()) return;
        final Uri uri = data.getData();
        // The executor thread opens the uri through the application context.
        final Context context = mActivity.getApplicationContext();
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                final File crop = makeHeadImage(context, uri);
                // The result returns to the main thread through mHandler; a null file shows the
                // save-failed toast and uploads nothing.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (crop == null) {
                            mActivity.showToast(R.string.personal_save_fail);
                        } else {
                            EditInfoWorker.saveUserInfo(EditInfoWorker.TYPE_INFO_HEAD, crop);
                        }
                    }
                });
            }
        });
    }

    /**
     * The picture at uri as a HEAD_SIZE square (its middle), in FileTool's crop file; null when it
     * can't be read.
     */
    static File makeHeadImage(Context context, Uri uri) {
        // The image is first copied to the temp file and decoded from there; the finally block
        // deletes the temp file on every path.
        File temp = FileTool.getTempHeadImgFile();
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            copy(in, new FileOutputStream(temp));
            Bitmap src = decode(temp);
            if (src == null) return null;
            int side = Math.min(src.getWidth(), src.getHeight());
            // The crop keeps the centred square: a 400x300 picture gives side 300 starting at
            // x=50, y=0, which is then scaled to 200x200.
            Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
            Bitmap head = Bitmap.createScaledBitmap(square, HEAD_SIZE, HEAD_SIZE, true);
            File crop = FileTool.getCropHeadImgFile();
            FileTool.saveBitmap(head, crop);
            // The crop file is returned only if saveBitmap left a file there.
            return crop.isFile() ? crop : null;
        } catch (IOException e) {
            LogTool.error(e);
            return null;
        } finally {
            temp.delete();
        }
    }

    /**
     * The stream is closed after decoding; decodeStream's null for unreadable data is passed on to
     * makeHeadImage.
     */
    static Bitmap decode(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Closes both streams on every path, so callers hand over fresh streams and do not close them
     * themselves.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            // The loop ends when read returns -1 at the end of the stream, or 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    class EditInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, this call leaves the intent to it.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            // Only broadcasts flagged FLAG_WORKER_EDIT_UPLOAD are handled; others with the same
            // actions are ignored.
            if (intent.getIntExtra("key_worker_flag", -1) != Const.FLAG_WORKER_EDIT_UPLOAD) return;
            // key_worker_data_2 names the saved field, which decides the toast; nickname results
            // get none here.
            int type = intent.getIntExtra("key_worker_data_2", -1);
            if ("action_worker_edit_info_fail".equals(intent.getAction())) {
                if (type != EditInfoWorker.TYPE_INFO_NICK) mActivity.showToast(R.string.personal_save_fail);
                return;
            }
            int result = (Integer) intent.getSerializableExtra("key_worker_data");
            if (result == Const.RESPONSE_STATUS_SUCCESS) {
                // The crop becomes the member's avatar file only after the server accepts the
                // upload, so a failed upload keeps the old one.
                if (type == EditInfoWorker.TYPE_INFO_HEAD) keepHeadImage();
                // the nickname page tells of its own save
                if (type != EditInfoWorker.TYPE_INFO_NICK) mActivity.showToast(R.string.personal_save_success);
                // ivHead is set in onCreateView; before that there are no views to redraw.
                if (ivHead != null) refreshViews();
            } else if (result != Const.STATUS_BEEN_KICKED && type != EditInfoWorker.TYPE_INFO_NICK) {
                mActivity.showToast(R.string.personal_save_fail);
            }
        }
    }

    /** The uploaded avatar becomes the member's avatar on this device. */
    private static void keepHeadImage() {
        // Both streams are handed to copy, which closes them.
        try {
            copy(new FileInputStream(FileTool.getCropHeadImgFile()), new FileOutputStream(FileTool.getHeadImgFileByMember()));
        } catch (IOException e) {
            LogTool.error(e);
        }
    }

    /**
     * Receives the nickname and password clicks; this page makes no change for them itself.
     */
    public interface OnEditInfoBtnClickListener {
        void onModifyNickNameClick();

        void onModifyPasswordClick();
    }
}
