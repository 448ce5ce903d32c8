/*
 * Abstract RelativeLayout base for the link boxes on a page. Subclasses get their media entity and
 * book context through initParams and implement link placement, hit testing, clicks, blinking,
 * audio highlighting and video pausing.
 */
package com.bravano.vvportal.viewer.push.lcy.ui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

/**
 * No onClick is declared here, so each concrete subclass must supply one.
 */
public abstract class PageBox extends RelativeLayout implements View.OnClickListener {

    /**
     * Nothing in this class assigns it, so it stays null until a subclass sets it.
     */
    public MediaBaseEntity mMediaEntity;

    public PageBox(Context context) {
        super(context);
    }

    public abstract void initParams(MediaBaseEntity mediaEntity, BookActivity activeActivity, ViewerBookState bookState, boolean isLand);

    public abstract void setLinkPosition();

    public abstract boolean checkInLinkRect(float x, float y);

    public abstract void clickLink(View v);

    public abstract void startBlink();

    public abstract void stopBlink();

    public abstract void showAudioAnimRectColorByUrlIndex(int urlIndex);

    public abstract void hiddenAudioAnimRectColor();

    // 刷新某一个链接于展示的图片和播放音频
    public abstract void refreshLinkImage(int currentUrlIndex, int selectedUrlIndex);

    public abstract void pauseVideoMedia();

}
