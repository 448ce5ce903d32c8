/*
 * Shows one media entity's video in a full-screen fragment. newInstance packs the entity and two
 * fullscreen flags into the arguments, and onCreate unpacks them. onCreateView inflates the root,
 * and setView adds a PageLinkVideoBox that fills it, set up with the host activity, the shared
 * ViewerBookState and those flags. startVideo and pauseVideo pass calls on to that box once the
 * view exists.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkVideoBox;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

/**
 * 全屏播放视频
 */

public class FullScreenVideo extends Fragment {

    // 创建的Activity
    private BookActivity mActivity;
    /**
     * Both flags default to true when their key is absent, and stay false when there is no
     * arguments bundle at all.
     */
    private boolean isFullscreenStyle;
    private boolean isFullscreenState;
    // Fragment携带数据
    private MediaBaseEntity mMediaEntity;
    // 根节点界面
    private RelativeLayout mRootGroup;
    // 视频播放控件
    private PageLinkVideoBox pageLinkVideoBox;

    /**
     * The keys written here must match those read in onCreate; the framework keeps the arguments
     * when it re-creates the fragment.
     */
    public static FullScreenVideo newInstance(boolean isFullScreenStyle, boolean isFullScreenState, MediaBaseEntity mediaEntity) {
        FullScreenVideo frag = new FullScreenVideo();
        Bundle args = new Bundle();
        args.putSerializable("mediaEntity", mediaEntity);
        args.putBoolean("fullscreenStyle", isFullScreenStyle);
        args.putBoolean("fullscreenState", isFullScreenState);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookActivity or this cast throws; setView later reads its isLand
        // field.
        this.mActivity = (BookActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTool.i("-----onCreate " + this.getTag());
        Bundle bundle = getArguments();
        if (null != bundle) {
            mMediaEntity = (MediaBaseEntity) bundle.getSerializable("mediaEntity");
            isFullscreenStyle = bundle.getBoolean("fullscreenStyle", true);
            isFullscreenState = bundle.getBoolean("fullscreenState", true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootGroup = (RelativeLayout) inflater.inflate(R.layout.fullscreen_video, container, false);
        // 设置界面
        setView();
        return mRootGroup;
    }

    /**
     * 设置界面
     */
    private void setView() {
        // Setting a listener makes the root clickable, so taps on empty areas stop here instead of
        // reaching views beneath the fragment.
        mRootGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //不退出
            }
        });

        // This runs from onCreateView, after onAttach and onCreate, so mActivity and mMediaEntity
        // are already set.
        pageLinkVideoBox = new PageLinkVideoBox(mActivity);
        // 添加视频控件进入根控件
        mRootGroup.addView(pageLinkVideoBox);
        // 设置大小
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                , RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        pageLinkVideoBox.setLayoutParams(layoutParams);
        // 设置数据状态
        ViewerBookState bookState = ViewerBookState.getInstance();
        pageLinkVideoBox.initParameter(mActivity, bookState, mMediaEntity, mActivity.isLand, isFullscreenStyle, isFullscreenState);
    }

    /**
     * 开始播放视频
     */
    public void startVideo() {
        // Before onCreateView the box is null, so early calls do nothing.
        if (null != pageLinkVideoBox) {
            pageLinkVideoBox.startVideo();
        }
    }

    /**
     * 暂停播放视频
     */
    public void pauseVideo() {
        if (null != pageLinkVideoBox) {
            pageLinkVideoBox.pauseVideo();
        }
    }

}
