package com.solvolia.universal.trim.videodownloader.Extra;

import java.io.Serializable;

/**
 * Serializable; all fields are Strings or a boolean.
 */
public class DownloadVideo implements Serializable {
    public String link,name,page,type,website,size;
    public boolean chunked;
}
