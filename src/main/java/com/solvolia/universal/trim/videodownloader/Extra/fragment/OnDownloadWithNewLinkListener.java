/*
 * Declares the callback that receives a DownloadVideo when a download is started with a new link.
 */
package com.solvolia.universal.trim.videodownloader.Extra.fragment;

import com.solvolia.universal.trim.videodownloader.Extra.DownloadVideo;

public interface OnDownloadWithNewLinkListener {

    void onDownloadWithNewLink(DownloadVideo downloadServer);

}
