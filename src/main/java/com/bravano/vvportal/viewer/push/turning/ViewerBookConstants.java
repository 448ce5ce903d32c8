/*
 * Holds the string keys, broadcast action names and numeric settings shared by the viewer, plus
 * two helpers that build image cache keys. Actions and extra keys are matched by exact string
 * value, so sender and receiver must use the same constant; SearchListManager, for one, sends
 * BROADCAST_VIEWER_SEARCH_ONE_PAGE_END with KEY_SEARCH_ONE_PAGE_SESULT and KEY_SEARCH_WORD. The
 * cache key helpers join their arguments with underscores, so the flags they take become part of
 * the key.
 */
package com.bravano.vvportal.viewer.push.turning;

public class ViewerBookConstants {
    /**
     * 关键字上下文
     */
    public static final String KEY_SEARCH_ONE_PAGE_SESULT = "kSearchOnePageResult";
    public static final String KEY_SEARCH_WORD = "kSearchWord";

    //翻页延迟
    public static final int LOW_TURN_PAGE_DELAY = 500;

    //缩放参数
    public static final float DRAW_SCALE = 2.0f;
    public static final float DRAW_ZOOM_VALUE = 2.0f;

    //默认缩放比例
    public static final float MIN_ZOOM_VALUE = 1.0f;
    //最大缩放比例
    public static final float MAX_ZOOM_VALUE = 4.0f;


    //广播
    //点击登录
    public static final String BROADCAST_USER_LOGIN_CLICK = "com.bravano.vvportal.viewer.user.login.click";
    //点击购买
    public static final String BROADCAST_USER_BUY_CLICK = "com.bravano.vvportal.viewer.user.buy.click";


    /**
     * 关键字
     */
    //搜索一页结束
    public static final String BROADCAST_VIEWER_SEARCH_ONE_PAGE_END = "com.bravano.vvportal.viewer.search.one.page.end";


    /**
     * 下载
     */
    // 下载单个视频进度
    public static final String BROADCAST_DOWNLOAD_SINGLE_VIDEO_PROGRESS = "com.bravano.vvportal.viewer.download.single.video.progress";
    //下载pdf跳转任务结束
    public static final String BROADCAST_DOWNLOAD_PDF_JUMP_OVER = "com.bravano.vvportal.viewer.download.pdf.jump.over";
    //下载图传跳转任务结束
    public static final String BROADCAST_DOWNLOAD_IMG_JUMP_OVER = "com.bravano.vvportal.viewer.download.img.jump.over";
    //下载音视频跳转任务结束
    public static final String BROADCAST_DOWNLOAD_MEDIA_JUMP_OVER = "com.bravano.vvportal.viewer.download.media.jump.over";
    //下载大压缩包跳转任务结束
    public static final String BROADCAST_DOWNLOAD_BIG_ZIP_OVER = "com.bravano.vvportal.viewer.download.big.zip.over";

    /**
     * 音频
     */
    // 音频进度变化
    public static final String BROADCAST_AUDIO_CHANGE_TIME = "com.bravano.vvportal.viewer.media.audio.change.time";
    // 音频暂停
    public static final String BROADCAST_AUDIO_PAUSE = "com.bravano.vvportal.viewer.media.audio.pause";
    // 音频请求信息
    public static final String BROADCAST_AUDIO_INFO_REQUEST = "com.bravano.vvportal.viewer.media.audio.info.request";
    //音频信息返回
    public static final String BROADCAST_AUDIO_INFO_RESPONSE = "com.bravano.vvportal.viewer.media.audio.info.responst";
    //音量变化
    public static final String BROADCAST_AUDIO_CHANGE_VOLUME = "com.bravano.vvportal.viewer.media.audio.change.volume";
    //前后台变化
    public static final String BROADCAST_AUDIO_CHANGE_BACK_FRONT_MODE = "com.bravano.vvportal.viewer.media.audio.change.back.front.mode";
    //任务结束，解码成功
    public static final String BROADCAST_AUDIO_DECODE_SUCCESS = "com.bravano.vvportal.viewer.media.audio.decode.alipaySuccess";

    /**
     * 默认图片缓存key
     */
    public static final String DEF_PAGE_IMG_KEY = "default_page_image_key";
    public static final String DEF_THUMBNAIL_IMG_KEY = "default_thumbnail_image_key";

    /**
     * Extra keys that go with the audio broadcasts above; each value's type is set by the code
     * that puts it.
     */
    public static final String KEY_AUDIO_PARAM_CHANGE_VOLUME = "kAudioParamChangeVolume";
    public static final String KEY_AUDIO_PARAM_CHANGE_TIME = "kAudioParamChangeTime";
    public static final String KEY_AUDIO_PARAM_LINK_ID = "kAudioParamLinkId";
    public static final String KEY_AUDIO_PARAM_URL_INDEX = "kAudioParamUrlIdx";
    public static final String KEY_AUDIO_PARAM_IS_BACK_MODE = "kAudioParamIsBackMode";
    public static final String KEY_AUDIO_PARAM_CURRENT_INFO = "kAudioParamCurrentInfo";
    public static final String KEY_AUDIO_PARAM_DATA_ENTITY = "kAudioParamDataEntity";

    /**
     * Viewer 12, page 3, with notes and isLand false gives "12_3_true_false", so one page can have
     * up to four cached images. String.format uses the default locale, so digits follow that
     * locale.
     */
    public static String getPageImageCacheKey(int viewerId, int pageCode, boolean hasNotes, boolean isLand) {
        return String.format("%d_%d_%b_%b", viewerId, pageCode, hasNotes, isLand);
    }

    /**
     * Viewer 12, page 3 gives "12_3"; with only two parts it can never equal a four-part page key.
     */
    public static String getThumbnailImageCacheKey(int viewerId, int pageCode) {
        return String.format("%d_%d", viewerId, pageCode);
    }
}
