package com.browser.core.util;

public class ScriptUtil {

    /**
     * Loaded into the page: once per page, a video that starts playing hands its source, URL
     * encoded, to window.browser.getVideoData.
     */
    public static final String FACEBOOK_SCRIPT = "javascript:(function(){"
            + "if(window.videoDataListener)return;window.videoDataListener=true;"
            + "document.addEventListener('play',function(e){var v=e.target;"
            + "if(v&&v.tagName=='VIDEO'&&(v.currentSrc||v.src))"
            + "window.browser.getVideoData(encodeURIComponent(v.currentSrc||v.src));},true);})()";
}
