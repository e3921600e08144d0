package com.solvolia.universal.trim.videodownloader.util;

/**
 * Marks the browser screen.
 */
public interface BrowserView {
}
