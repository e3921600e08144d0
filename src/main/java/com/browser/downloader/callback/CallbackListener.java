package com.browser.downloader.callback;

public interface CallbackListener<T> {

    void onCallback(T data);
}
