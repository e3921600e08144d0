/*
 * Declares a start and stop pair of calls for implementers to provide.
 */
package com.solvolia.universal.trim.videodownloader.Extra.fragment;

public interface Tracking {

    void startTracking();

    void stopTracking();

}
