package com.bravano.vvportal.viewer.push.lcy.controller;

/**
 * What a page's video asks of the viewer's media control.
 */
public interface MediaManagerInterface {
    /** Leaves page-audio mode before a video plays. */
    void closeAudioModeWhenPlayVideo();
}
