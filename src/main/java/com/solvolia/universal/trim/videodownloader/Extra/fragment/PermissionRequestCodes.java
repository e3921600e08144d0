/*
 * Holds one shared int constant, DOWNLOADS, used as a request code.
 */
package com.solvolia.universal.trim.videodownloader.Extra.fragment;

public interface PermissionRequestCodes {

    int DOWNLOADS = 4444;

}
