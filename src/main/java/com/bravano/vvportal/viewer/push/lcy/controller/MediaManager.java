package com.bravano.vvportal.viewer.push.lcy.controller;

import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

/**
 * The viewer's media control (one for the app).
 */
public class MediaManager implements MediaManagerInterface {
    private static MediaManager instance;

    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    private MediaManager() {
    }

    /** A playing video hides the page-audio control. */
    @Override
    public void closeAudioModeWhenPlayVideo() {
        ViewerBookState.getInstance().isShowAudioControl = false;
    }
}
