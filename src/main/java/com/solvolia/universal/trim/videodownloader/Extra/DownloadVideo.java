/*
 * Holds one video's link, name, page, type, website and size as strings plus a chunked flag,
 * filled in one call by create, and is Serializable so it can be written whole.
 */
package com.solvolia.universal.trim.videodownloader.Extra;

import java.io.Serializable;

public class DownloadVideo implements Serializable {
    public String link,name,page,type,website,size;
    public boolean chunked;

    /**
     * The parameters come in a different order from the fields, with size first and website last.
     */
    public static DownloadVideo create(String size, String type, String link, String name, String page, boolean chunked, String website) {
        DownloadVideo video = new DownloadVideo();
        video.size = size;
        video.type = type;
        video.link = link;
        video.name = name;
        video.page = page;
        video.chunked = chunked;
        video.website = website;
        return video;
    }
}
