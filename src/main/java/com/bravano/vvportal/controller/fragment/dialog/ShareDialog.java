/*
 * Packs the book data into the fragment's arguments in newInstance, shows the title and
 * introduction, and on send hands a text line with the title and a page link to the system share
 * chooser. The arguments bundle is the only state: onCreateView, getShareLink and onClick all read
 * it, so the dialog needs the arguments newInstance sets. Either button closes the dialog.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;

/**
 * Shares the page of a book that is being read: shows the book's title and introduction and
 * hands a line with its title and link (the app's share url) to the apps that take text.
 */
public class ShareDialog extends VVPBaseDialogFragment implements View.OnClickListener {

    /**
     * The values go into the arguments bundle rather than fields, so they come back when the
     * system recreates the fragment.
     */
    public static ShareDialog newInstance(String bookCoverPath, String bookIntro, String bookTitle, int bookId, int companyId, int pageNo, long bookSerialNo) {
        ShareDialog dialog = new ShareDialog();
        Bundle args = new Bundle();
        args.putString("cover", bookCoverPath);
        args.putString("intro", bookIntro);
        args.putString("title", bookTitle);
        args.putInt("bookId", bookId);
        args.putInt("companyId", companyId);
        args.putInt("pageNo", pageNo);
        args.putLong("serialNo", bookSerialNo);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        ((TextView) view.findViewById(R.id.tv_share_title)).setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.tv_share_intro)).setText(getArguments().getString("intro"));
        view.findViewById(R.id.btn_share_send).setOnClickListener(this);
        view.findViewById(R.id.btn_share_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized in onStart, once super.onStart() has shown the window, so each start applies the
        // share size.
        DialogTool.setShareDialogSize(getDialog(), getResources());
    }

    /** The book's page on the share site: share url + book, company and page. */
    public String getShareLink() {
        Bundle args = getArguments();
        // For example book 12, company 3 and page 5 give the share url followed by
        // ?book_id=12&company_id=3&page=5; the values are appended as they are, with no encoding.
        return MyApplication.instance.appInfo.shareUrl + "?book_id=" + args.getInt("bookId") + "&company_id="
                + args.getInt("companyId") + "&page=" + args.getInt("pageNo");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_share_send) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, getArguments().getString("title"));
            // The text comes from a string resource formatted with the title first and then the
            // link.
            send.putExtra(Intent.EXTRA_TEXT, getString(R.string.viewer_share_text, getArguments().getString("title"), getShareLink()));
            startActivity(Intent.createChooser(send, getString(R.string.viewer_share_to)));
        }
        // Reached for send and cancel alike; the state-loss variant does not throw if the activity
        // has already saved its state.
        dismissAllowingStateLoss();
    }
}
