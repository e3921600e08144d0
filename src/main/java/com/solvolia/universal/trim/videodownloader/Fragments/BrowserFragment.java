/*
 * Runs the in-app browser: it sets up a WebView taken from the activity's layout, loads whatever
 * the activity's address box holds, and checks each resource a page requests for playable video.
 * Each resource URL goes to a VideoContentSearch worker; on Facebook pages a ScriptUtil script is
 * injected instead, and links that page scripts report through the JavaScript bridge named
 * "browser" go through the same search. A found video is written into the shared fields size,
 * type, link, name, page, chunked and website, added to the found-videos list, and makes the
 * floating download button colored and shaken. A tap on that button runs downloadVideo, which
 * picks a dialog by mLinkStatus and mCurrentVideo, may first resolve the page through
 * DownloadService, counts toward an interstitial ad and ends in a bottom sheet whose Download
 * action queues the stored fields and restarts the download service. onActivityCreated must run
 * its setup in order, because every later step uses views that initView looks up.
 */
package com.solvolia.universal.trim.videodownloader.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.universal.trim.videodownloader.Activities.MainActivity;
import com.solvolia.universal.trim.videodownloader.Activities.VideoPlayerActivity;
import com.solvolia.universal.trim.videodownloader.Extra.DownloadManager;
import com.solvolia.universal.trim.videodownloader.Extra.DownloadQueues;
import com.solvolia.universal.trim.videodownloader.Extra.DownloadVideo;
import com.solvolia.universal.trim.videodownloader.Extra.fragment.VideoList;
import com.solvolia.universal.trim.videodownloader.R;
import com.solvolia.universal.trim.videodownloader.util.AppApplication;
import com.solvolia.universal.trim.videodownloader.util.AppUtils;
import com.solvolia.universal.trim.videodownloader.util.BrowserView;
import com.solvolia.universal.trim.videodownloader.util.VideoContentSearch;
import com.browser.core.util.DialogUtil;
import com.browser.core.util.ScriptUtil;
import com.browser.core.util.TimeUtil;
import com.browser.downloader.data.local.PreferencesManager;
import com.browser.downloader.data.model.ConfigData;
import com.browser.downloader.data.model.Format;
import com.browser.downloader.data.model.PagesSupported;
import com.browser.downloader.data.model.Video;
import com.browser.downloader.data.remote.DailymotionService;
import com.browser.downloader.data.remote.DownloadService;
import com.browser.downloader.ui.dialog.GuidelineDialog;
import com.browser.downloader.ui.dialog.YoutubeDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import common.moreapp.manager.Logging;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.greenrobot.eventbus.EventBus;

public class BrowserFragment extends Fragment implements BrowserView, MainActivity.OnBackPressedListener {

    private WebView mWebView;

    /**
     * Link of the most recent video reported by onVideoFound; downloadVideo treats an empty value,
     * or one that is not a web URL, as nothing to download and shows the guideline dialog.
     */
    private String mUrl = "";
    /**
     * Default HTTPS socket factory captured in loadWebView; each search's onFinishedInspectingURL
     * puts it back as the process-wide default.
     */
    private SSLSocketFactory defaultSSLSF;
    private InterstitialAd interstitialAd;
    /**
     * Details of the last video found, written together under the fragment's monitor by
     * onVideoFound and read under the same monitor by the Download action; each newly found video
     * overwrites the previous one.
     */
    String size, type, link, name, page, website;
    boolean chunked;
    private PreferencesManager mPreferencesManager;
    private View view;
    /**
     * Created once by createFoundVideosWindow and kept when that window is rebuilt; every found
     * video is added to it.
     */
    private VideoList videoList;
    /**
     * Translucent full-screen dialog holding the found-videos window; replaced by
     * createFoundVideosWindow and dismissed in onDestroy.
     */
    private Dialog mCustomDialog;
    private ActionBrodcastListener mActionBroadcastReceiver;

    private RelativeLayout back_view, next_view, bookmark_view, home_view, download_view;
    private ProgressBar progressBar;

    private ImageView foundVideosClose;

    private View foundVideosWindow;
    private TextView empty_down_list;

    private FloatingActionButton fabButton;
    /**
     * Set from the address-box text in loadWebView; the Download action only logs it.
     */
    private boolean isFacebookWebsite;

    /**
     * SUPPORTED and YOUTUBE both let downloadVideo continue to the download path, GENERAL shows
     * the guideline dialog and UNSUPPORTED shows the YouTube dialog.
     */
    private enum LinkStatus {SUPPORTED, GENERAL, UNSUPPORTED, YOUTUBE}

    /**
     * Starts as SUPPORTED, so before any check a valid mUrl goes straight to the download path.
     */
    private LinkStatus mLinkStatus = LinkStatus.SUPPORTED;

    /**
     * Video built from the last found link; when set, downloadVideo skips DownloadService and goes
     * directly to the ad and bottom sheet. checkLinkStatus clears it.
     */
    private Video mCurrentVideo;
    private Context mContext;

    /**
     * One listener shared by the toolbar views and the download button, dispatching by view
     * identity; the bookmark, home and download entries call MainActivity, so the host activity
     * must be a MainActivity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == back_view) {
                processLeftArrowClick();
            } else if (v == next_view) {
                processRightArrowClick();
            } else if (v == bookmark_view) {
                ((MainActivity) getActivity()).addBookMark();
            } else if (v == home_view) {
                ((MainActivity) getActivity()).loadHomeFragment();
            } else if (v == download_view) {
                ((MainActivity) getActivity()).loadDownloadFragment();
            } else if (v == fabButton) {
                downloadVideo();
            }
        }
    };

    /**
     * Mirrors page load progress into the progress bar; skipped while detached, since progressBar
     * belongs to the activity and is nulled in onDestroy.
     */
    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (getActivity() != null) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        }
    };

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page start shows the browser and download button again, which undoes
            // ACTION_CLOSE_VIEW, and syncs the address box and bookmark state.
            if (getActivity() != null) {
                mWebView.setVisibility(View.VISIBLE);
                setTextToEditText(view.getUrl());
                fabButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                updateBookmarkMenu(view);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Once loaded here, true keeps the WebView from loading the same URL again.
            if (getActivity() != null) {
                setTextToEditText(url);
                view.loadUrl(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, final String url) {
            // Called for each resource the page fetches; every call starts its own
            // VideoContentSearch, so one page can yield many found videos.
            super.onLoadResource(view, url);
            if (getActivity() != null) {
                final String page = view.getUrl();
                final String title = view.getTitle();
                // Kept so that links reported later by the page script can be searched together
                // with the page they came from, in getFbLink.
                fbTitle = title;
                fbPage = page;
                try {
                    setTextToEditText(view.getUrl());
                    // On Facebook pages the script is injected on each resource load and the
                    // direct search is skipped; videos there arrive through getVideoData. If
                    // getUrl returns null, the exception is caught and the search below still
                    // runs.
                    if (view.getUrl().contains("facebook.com")) {
                        view.loadUrl(ScriptUtil.FACEBOOK_SCRIPT);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The callbacks are handled as if they may come off the UI thread: the shared
                // fields are written under a lock and the button change is posted to the UI
                // thread.
                new VideoContentSearch(getActivity(), url, page, title) {

                    @Override
                    public void onStartInspectingURL() {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                    @Override
                    public void onFinishedInspectingURL(boolean finished) {
                        // Restores the socket factory captured in loadWebView whenever a search
                        // ends, whatever the outcome.
                        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSF);
                        if (finished) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });


                        }
                    }

                    @Override
                    public void onVideoFound(String size, String type, String link, String name, String page, boolean chunked, String website) {
                        // Locks on the fragment so the Download action in showVideoDataDialog
                        // never reads a half-written set of fields from two searches finishing
                        // close together.
                        synchronized (BrowserFragment.this) {
                            BrowserFragment.this.size = size;
                            BrowserFragment.this.type = type;
                            BrowserFragment.this.link = link;
                            BrowserFragment.this.name = name;
                            BrowserFragment.this.page = page;
                            BrowserFragment.this.chunked = chunked;
                            BrowserFragment.this.website = website;
                            // Slashes in a non-empty name are replaced by an underscore plus the
                            // current time, so a/b becomes a_Tb with T from
                            // System.currentTimeMillis(). Only the stored field is changed; the
                            // list item and Video below use the name as received.
                            if (!TextUtils.isEmpty(BrowserFragment.this.name))
                                BrowserFragment.this.name = name.replace("/", "_" + System.currentTimeMillis());
                            // This link is what downloadVideo later checks and hands to
                            // DownloadService.
                            mUrl = link;
                            Video video = new Video(name, link, "", 0);
                            Log.d("TEST", "********size==>" + size);
                            videoList.addItem(size, type, link, name, page, chunked, website);
                            mCurrentVideo = video;
                            mLinkStatus = LinkStatus.SUPPORTED;
                        }
                        // Outside the lock because it only posts UI work.
                        enableDownloadBtnAndShake();

                    }
                }.start();

            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (getActivity() != null) {
                setTextToEditText(view.getUrl());
                progressBar.setVisibility(View.GONE);
                // History is saved after each finished page while the fragment is attached.
                mPreferencesManager.saveWebViewHistory(view);
                updateBookmarkMenu(view);
            }
            super.onPageFinished(view, url);
        }
    };

    /**
     * Paces interstitials: with mFinalCount at 1, showInterstitial lets one call pass with no ad
     * and tries the ad on the next, so the counter goes 0, 1, back to 0, and every second call may
     * show an ad.
     */
    private int mLocalCount = 0;
    private final int mFinalCount = 1;
    /**
     * Title and URL of the page at its latest resource load; getVideoData passes them with links
     * reported by the page script.
     */
    private String fbTitle, fbPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        view = inflater.inflate(R.layout.fragment_browser, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must come first because initUI, loadWebView and the button helpers use the
        // views it finds; loadWebView also captures the SSL factory before any search can start.
        initView();
        initUI();
        loadWebView();
        initInterstitial();
        registerBroadcast();
        disableDownloadBtn();
        // Builds the found-videos dialog without showing it, so videoList exists before the first
        // onVideoFound adds to it.
        createFoundVideosWindow(false);
    }

    @Override
    public void onAttach(Context context) {
        // Both attach overloads store the context; onDestroy clears it again, and several helpers
        // test it before touching views.
        this.mContext = context;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        this.mContext = activity;
        super.onAttach(activity);
    }

    /**
     * Attaches an empty argument bundle; the fragment takes its address from the activity, not
     * from arguments.
     */
    public static BrowserFragment newInstance() {
        BrowserFragment f = new BrowserFragment();
        Bundle b = new Bundle();

        f.setArguments(b);
        return f;
    }

    /**
     * Views are looked up in the activity's layout, not in the fragment's inflated view, so they
     * must exist in the activity by the time onActivityCreated runs.
     */
    private void initView() {
        mPreferencesManager = PreferencesManager.getInstance(mContext);

        fabButton = getActivity().findViewById(R.id.fab);
        progressBar = getActivity().findViewById(R.id.progressBar);
        mWebView = getActivity().findViewById(R.id.webview);

        back_view = getActivity().findViewById(R.id.back_view);
        next_view = getActivity().findViewById(R.id.next_view);
        bookmark_view = getActivity().findViewById(R.id.bookmark_view);
        home_view = getActivity().findViewById(R.id.home_view);
        download_view = getActivity().findViewById(R.id.download_view);

        fabButton.setOnClickListener(clickListener);
        back_view.setOnClickListener(clickListener);
        next_view.setOnClickListener(clickListener);
        bookmark_view.setOnClickListener(clickListener);
        home_view.setOnClickListener(clickListener);
        download_view.setOnClickListener(clickListener);
    }

    /**
     * Does nothing without back history or after onDestroy has cleared the context and WebView.
     */
    private void processLeftArrowClick() {
        if (mContext != null && mWebView != null && mWebView.canGoBack())
            mWebView.goBack();
    }

    /**
     * Same guards as the back button, using forward history.
     */
    private void processRightArrowClick() {
        if (mContext != null && mWebView != null && mWebView.canGoForward())
            mWebView.goForward();
    }

    private void initUI() {
        // JavaScript is needed both for pages and for the injected Facebook script; file URLs are
        // kept from reaching other origins.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Only methods marked @JavascriptInterface on this fragment are reachable from page
        // scripts.
        mWebView.addJavascriptInterface(this, "browser");
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(webChromeClient);
    }

    private void loadWebView() {
        // Captured here, before any search starts, so onFinishedInspectingURL always has a factory
        // to restore.
        defaultSSLSF = HttpsURLConnection.getDefaultSSLSocketFactory();
        focusSearchView(false);
        String content = getTextToEditText();
        if (content.length() > 0) {
            // The flag is set when the lowercased text contains facebook anywhere.
            if (content.toLowerCase().contains("facebook") || content.toLowerCase().contains("facebook.com") ||
                    content.toLowerCase().contains("Facebook.com") || content.toLowerCase().contains("m.facebook.com")) {
                isFacebookWebsite = true;
            } else {
                isFacebookWebsite = false;
            }
            if (content.startsWith("http://") || (content.startsWith("https://"))) {
                mWebView.loadUrl(content);
            } else if (Patterns.WEB_URL.matcher(content).matches()) {
                // The address box is updated too, so it shows the scheme that was actually loaded.
                mWebView.loadUrl("http://" + content);
                setTextToEditText("http://" + content);
            } else if (content.length() > 0) {
                mWebView.loadUrl(String.format("https://www.google.com/search?q=%s -youtube", Uri.encode(content)));
                setTextToEditText(String.format("https://www.google.com/search?q=%s -youtube", Uri.encode(content)));
            }
        }
    }

    /**
     * Builds the dialog holding the found-videos list and shows it only when asked; called with
     * false during setup.
     */
    private void createFoundVideosWindow(boolean isNeedToShow) {
        Log.d("TEST", "createFoundVideosWindow");
        View foundVideosLayout = LayoutInflater.from(mContext).inflate(R.layout.extra_fb_list_link, null);
        foundVideosWindow = foundVideosLayout.findViewById(R.id.foundVideosWindow);
        empty_down_list = foundVideosLayout.findViewById(R.id.empty_down_list);
        // An existing VideoList is pointed at the new layout's list view, so items found earlier
        // are kept across rebuilds.
        if (videoList != null) {
            Log.d("TEST", "recreateVideoList");
            videoList.recreateVideoList(foundVideosWindow.findViewById(R.id.videoList));
        } else {
            Log.d("TEST", "VideoList");
            videoList = new VideoList(getActivity(), foundVideosWindow.findViewById(R.id.videoList)) {
                @Override
                protected void onItemDeleted(int size) {
                    Log.d("TEST", "onItemDeleted size==>" + size);
                    if (size == 0) {
                        empty_down_list.setVisibility(View.VISIBLE);
                        mCustomDialog.dismiss();
                    } else {
                        empty_down_list.setVisibility(View.GONE);
                    }
                }
            };
        }
        // The earlier dialog is dismissed before it is replaced, so a rebuild never leaves two
        // windows on screen.
        if (mCustomDialog != null) {
            mCustomDialog.dismiss();
            mCustomDialog = null;
        }
        mCustomDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        mCustomDialog.setContentView(foundVideosLayout);
        mCustomDialog.setCanceledOnTouchOutside(true);
        foundVideosClose = foundVideosWindow.findViewById(R.id.dismiss_popup);
        foundVideosClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the window inside the dialog as well as the dialog, so showing the dialog
                // again later shows it hidden until the layout is rebuilt.
                foundVideosWindow.setVisibility(View.GONE);
                mCustomDialog.dismiss();
            }
        });
        if (isNeedToShow)
            mCustomDialog.show();
    }

    /**
     * Does nothing; going back within the page is done through the back toolbar button.
     */
    @Override
    public void onBackpressed() {
    }

    /**
     * Puts the video at the top of the saved queue, then stops the running download service and
     * DownloadManager's thread and restarts the service with the top entry, so the newest request
     * is downloaded first. Does nothing once the fragment is detached.
     */
    void startDownload(final String size, final String type, final String link, final String name, final String page, final boolean chunked, final String website) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DownloadQueues queues = DownloadQueues.load(mContext);
                    queues.insertToTop(size, type, link, name, page, chunked, website);
                    queues.save(mContext);

                    // Reads back the queue's top entry, so the extras match what the queue stored.
                    DownloadVideo video = queues.getTopVideo();
                    Intent intent = AppApplication.getInstance().getDownloadService();
                    // The service is stopped before the same intent is refilled and started, so it
                    // restarts with this video's extras.
                    AppApplication.getInstance().stopService(intent);
                    DownloadManager.stopThread();
                    intent.putExtra("link", video.link);
                    intent.putExtra("name", video.name);
                    intent.putExtra("type", video.type);
                    intent.putExtra("size", video.size);
                    intent.putExtra("page", video.page);
                    intent.putExtra("chunked", video.chunked);
                    intent.putExtra("website", video.website);
                    AppApplication.getInstance().startService(intent);
                }
            });
        }
    }

    /**
     * These four helpers cast the host to MainActivity and fail when the fragment is detached,
     * which is why the WebView callbacks test getActivity() first.
     */
    private void updateBookmarkMenu(WebView view) {
        ((MainActivity) getActivity()).updateBookmarkMenu(view.getUrl());
    }

    private void setTextToEditText(String url) {
        ((MainActivity) getActivity()).setTextToEdittText(url);
    }

    private void focusSearchView(boolean isFocus) {
        ((MainActivity) getActivity()).focusSearchView(isFocus);
    }

    private String getTextToEditText() {
        return ((MainActivity) getActivity()).getTextToEdittText();
    }

    /**
     * Classifies a URL against the remote config: YouTube addresses first, then pagesSupported
     * entries by name, then pagesGeneral entries, otherwise UNSUPPORTED. An empty URL leaves
     * mLinkStatus as it was but still clears mCurrentVideo.
     */
    private void checkLinkStatus(String urlOrigin) {
        mCurrentVideo = null;
        Logging.d("url==>" + urlOrigin);
        if (!TextUtils.isEmpty(urlOrigin)) {
            String url = urlOrigin.toLowerCase();
            if (url.startsWith("https://youtu.be/") || url.contains("youtube.com")) {
                mLinkStatus = LinkStatus.YOUTUBE;
                disableDownloadBtn();
                return;
            }
            ConfigData configData = mPreferencesManager.getConfigData();
            if (configData != null) {
                if (configData.getPagesSupported() != null) {
                    for (PagesSupported pageSupported : configData.getPagesSupported()) {

                        String name = pageSupported.getName();
                        if (url.contains(name)) {
                            if (!url.matches(pageSupported.getPattern()) && !url.contains(pageSupported.getPattern())) {
                                Logging.d("disableDownloadBtn");
                                mLinkStatus = LinkStatus.GENERAL;
                                disableDownloadBtn();
                                return;
                            }
                            mLinkStatus = LinkStatus.SUPPORTED;
                            enableDownloadBtnAndShake();
                            return;
                        }
                    }
                }
                if (configData.getPagesGeneral() != null) {
                    for (String pageGeneral : configData.getPagesGeneral()) {
                        // A general entry matches by prefix or substring, and the first match
                        // makes the link GENERAL.
                        if (url.startsWith(pageGeneral) || url.contains(pageGeneral)) {
                            mLinkStatus = LinkStatus.GENERAL;
                            disableDownloadBtn();
                            return;
                        }
                    }
                }
            }
            // Reached when there is no config or no entry matched.
            mLinkStatus = LinkStatus.UNSUPPORTED;
            disableDownloadBtn();
        }
    }

    /**
     * Only grays the button's tint; taps still reach downloadVideo, which decides by mLinkStatus.
     * The catch covers the case where fabButton or mContext was already cleared.
     */
    private void disableDownloadBtn() {
        try {
            fabButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.color_gray_1)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableDownloadBtn() {
        try {
            fabButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.colorAccent)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread because search callbacks call it.
     */
    private void enableDownloadBtnAndShake() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableDownloadBtn();
                    shakeButton(fabButton);
                }
            });
        }
    }

    private void shakeButton(View view) {
        if (mContext != null) {
            Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake_btn_anim);
            // Sets a 20 ms duration, which replaces whatever duration the animation resource
            // defines.
            shake.setDuration(20);
            view.startAnimation(shake);
        }
    }

    /**
     * Runs the same search as onLoadResource for a link reported by the page script, with the same
     * callbacks and shared fields.
     */
    private void getFbLink(String link, String page, String title) {
        new VideoContentSearch(getActivity(), link, page, title) {

            @Override
            public void onStartInspectingURL() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onFinishedInspectingURL(boolean finished) {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSF);
                if (finished) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });


                }
            }

            @Override
            public void onVideoFound(String size, String type, String link, String name, String page, boolean chunked, String website) {
                synchronized (BrowserFragment.this) {
                    BrowserFragment.this.size = size;
                    BrowserFragment.this.type = type;
                    BrowserFragment.this.link = link;
                    BrowserFragment.this.name = name;
                    BrowserFragment.this.page = page;
                    BrowserFragment.this.chunked = chunked;
                    BrowserFragment.this.website = website;
                    if (!TextUtils.isEmpty(BrowserFragment.this.name))
                        BrowserFragment.this.name = name.replace("/", "_" + System.currentTimeMillis());
                    mUrl = link;
                    Video video = new Video(name, link, "", 0);
                    Log.d("TEST", "********size==>" + size);
                    videoList.addItem(size, type, link, name, page, chunked, website);
                    mCurrentVideo = video;
                    mLinkStatus = LinkStatus.SUPPORTED;
                }
                enableDownloadBtnAndShake();

            }
        }.start();
    }

    @JavascriptInterface
    public void getVideoData(final String link) {
        Logging.d("getVideoData11==> " + link);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Ignores calls unless the current page's host is facebook.com or one of
                        // its subdomains.
                        if (mWebView == null || !isFacebookPage(mWebView.getUrl()))
                            return;
                        String url = URLDecoder.decode(link, "UTF-8");
                        Logging.d("getVideoData url==> " + url);
                        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                            getFbLink(url, fbPage, fbTitle);
                        } else Logging.d("getVideoData url nulllll==> ");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logging.d("getVideoData err==> " + Log.getStackTraceString(e));
                    }
                }
            });
        }
    }

    /**
     * Compares the host exactly instead of by substring: facebook.com and m.facebook.com pass,
     * while notfacebook.com and facebook.com.example.org fail. An empty URL or one without a host
     * returns false.
     */
    private boolean isFacebookPage(String pageUrl) {
        if (TextUtils.isEmpty(pageUrl))
            return false;
        String host = Uri.parse(pageUrl).getHost();
        if (host == null)
            return false;
        host = host.toLowerCase();
        return host.equals("facebook.com") || host.endsWith(".facebook.com");
    }

    /**
     * Handler of the download button. Example: after a search found a video, mUrl holds its link,
     * mLinkStatus is SUPPORTED and mCurrentVideo is set, so the flow goes straight to
     * showInterstitial; before any video is found mUrl is empty and the guideline dialog shows.
     */
    public void downloadVideo() {
        String url = mUrl;
        Logging.d("downloadVideo ==>" + url);
        if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches())
            GuidelineDialog.getDialog(mContext).show();
        else {
            if (mLinkStatus == LinkStatus.UNSUPPORTED)
                YoutubeDialog.getDialog(mContext, false).show();
            else if (mLinkStatus == LinkStatus.GENERAL) {
                GuidelineDialog.getDialog(mContext).show();
            } else {
                // Without a found video the link goes to DownloadService to be resolved into a
                // Video first.
                if (mCurrentVideo == null)
                    downloadVideoService(url);
                else showInterstitial(mCurrentVideo);

            }
        }
    }

    /**
     * Resolves the page into a Video through DownloadService; for Dailymotion links
     * DailymotionService then fills in formats, and the video URL becomes that of the last format.
     * Either failure shows the same error dialog.
     */
    private void downloadVideoService(final String url) {
        new DownloadService(mContext, new DownloadService.DownloadCallback() {
            @Override
            public void onDownloadCompleted(final Video video) {
                Logging.d("onDownloadCompleted");
                if (url.contains("dailymotion.com")) {
                    new DailymotionService(mContext, new DailymotionService.DailymotionCallback() {
                        @Override
                        public void onDownloadCompleted(ArrayList<Format> formats) {
                            video.setFormats(formats);
                            // With an empty format list the URL returned by DownloadService is
                            // kept.
                            if (formats.size() > 0) {
                                video.setUrl(formats.get(formats.size() - 1).getUrl());
                            }
                            showInterstitial(video);
                        }

                        @Override
                        public void onDownloadFailed(String failedUrl) {
                            showTryAgainDialog(url);
                        }
                    }).execute(url);
                } else {
                    showInterstitial(video);
                }
            }

            @Override
            public void onDownloadFailed(String failedUrl) {
                showTryAgainDialog(url);
            }
        }).execute(url);
    }

    /**
     * Shows the error_video_page message in an alert dialog.
     */
    private void showTryAgainDialog(String url) {
        DialogUtil.showAlertDialog(mContext, getString(R.string.error_video_page));
    }

    /**
     * Starts loading the first ad at once so it can be ready by the second showInterstitial call.
     */
    private void initInterstitial() {
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        if (interstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * On its turn, shows a loaded ad if AppUtils says ads are needed and otherwise opens the
     * bottom sheet directly; if no ad is loaded, a new load starts and the sheet opens at once.
     * Off turn, the sheet opens immediately.
     */
    private void showInterstitial(final Video video) {
        if (mLocalCount == mFinalCount) {
            mLocalCount = 0;
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                if (AppUtils.isBannerAdsNeedToShow(mContext))
                    interstitialAd.show();
                else afterInterstitial(video);
            } else {
                requestNewInterstitial();
                afterInterstitial(video);
            }
        } else {
            mLocalCount++;
            afterInterstitial(video);
        }
        // Replaced on every call, so closing an ad opens the sheet for the latest video and loads
        // the next ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                requestNewInterstitial();
                afterInterstitial(video);
            }
        });
    }

    private void afterInterstitial(final Video video) {
        // The bottom sheet is the single place both ad paths end in.
        showVideoDataDialog(video);
    }

    /**
     * Bottom sheet offering Download and Cancel; the preview entry is hidden, so its player intent
     * is not reachable from the sheet.
     */
    public void showVideoDataDialog(final Video video) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet, null);

        TextView tvPreview = view.findViewById(R.id.tv_preview);
        TextView tvDownload = view.findViewById(R.id.tv_download);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        tvPreview.setVisibility(View.GONE);
        final Dialog mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();

        tvPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                intent.putExtra("video_path", video.getUrl());
                intent.putExtra("video_name", video.getFileName());
                startActivity(intent);
            }
        });

        tvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                Logging.d("#### isFacebookWebsite==>" + isFacebookWebsite);
                // Downloads use the fields stored by the last onVideoFound, not the video passed
                // to this dialog, so the two can differ when several videos were found.
                // Read under the lock that onVideoFound writes them with, so they are of one video.
                synchronized (BrowserFragment.this) {
                    startDownload(size, type, link, name, page, chunked, website);
                }
                // The toast shows as soon as the request is handed to startDownload, which itself
                // does nothing when detached.
                AppUtils.showToast(mContext, getString(R.string.downloads_start));
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Confirmation sheet with name, thumbnail and duration; OK posts the Video on the default
     * EventBus, so it reaches whichever subscriber is registered for Video events.
     */
    public void showDownloadConfirmDialog(final Video video) {
        Logging.d("showDownloadCOnfirDialog");
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_video_download, null);
        ImageView ivThumbnail = view.findViewById(R.id.iv_thumbnail);
        TextView tvName = view.findViewById(R.id.tv_name);
        TextView tvTime = view.findViewById(R.id.tv_time);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tvOk = view.findViewById(R.id.tv_ok);

        final Dialog mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();

        tvName.setText(video.getFileName());

        // Only a non-empty thumbnail string is parsed as a URI.
        if (!TextUtils.isEmpty(video.getThumbnail()))
            ivThumbnail.setImageURI(Uri.parse(video.getThumbnail()));

        if (video.getDuration() != 0) {
            tvTime.setVisibility(View.VISIBLE);
            // The duration is treated as seconds and turned into milliseconds for the timer text;
            // 90 becomes 90000 ms.
            tvTime.setText(TimeUtil.convertMilliSecondsToTimer(video.getDuration() * 1000L));
        } else tvTime.setVisibility(View.GONE);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                EventBus.getDefault().post(video);
            }
        });
    }

    class MyTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            return "Task Completed.";
        }
    }

    /**
     * Swaps two views with slide animations: forward slides the old view out to the left and the
     * new one in from the right, backward does the reverse.
     */
    private void openDialogAnimation(View backView, View nextView, boolean isAddFragment) {
        Animation enterAnimation = AnimationUtils.loadAnimation(mContext, isAddFragment ? R.anim.enter_from_right : R.anim.enter_from_left);
        Animation exitAnimation = AnimationUtils.loadAnimation(mContext, isAddFragment ? R.anim.exit_to_left : R.anim.exit_to_right);

        backView.startAnimation(exitAnimation);
        backView.setVisibility(View.GONE);
        nextView.startAnimation(enterAnimation);
        nextView.setVisibility(View.VISIBLE);
    }

    /**
     * The three actions load the typed address, hide the browser, or reload the page. The receiver
     * is unregistered in onDestroy, or here when a recreated view registers again.
     */
    private void registerBroadcast() {
        unRegisterBroadcast();
        mActionBroadcastReceiver = new ActionBrodcastListener();
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction("android.action.ACTION_CLOSE_VIEW");
        statusIntentFilter.addAction("android.action.ACTION_LOAD_WEBVIEW");
        statusIntentFilter.addAction("android.action.ACTION_RELOAD_WEBVIEW");

        // Registered on the activity, so unRegisterBroadcast unregisters it through getActivity()
        // as well.
        getActivity().registerReceiver(mActionBroadcastReceiver, statusIntentFilter);
    }

    /**
     * Does nothing without a registered receiver and clears the field, so a second call also does
     * nothing.
     */
    private void unRegisterBroadcast() {
        if (mActionBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mActionBroadcastReceiver);
            mActionBroadcastReceiver = null;
        }
    }

    public class ActionBrodcastListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d("TEST", "onReceive");
            // Broadcasts that arrive while the fragment is detached are ignored.
            if (getActivity() != null) {
                // Reruns the whole URL-or-search decision of loadWebView on the current
                // address-box text.
                if (action.equals("android.action.ACTION_LOAD_WEBVIEW"))
                    loadWebView();
                else if (action.equals("android.action.ACTION_CLOSE_VIEW")) {
                    // Both views come back on the next onPageStarted.
                    mWebView.setVisibility(View.GONE);
                    fabButton.setVisibility(View.GONE);
                } else if (action.equals("android.action.ACTION_RELOAD_WEBVIEW")) {
                    mWebView.reload();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Logging.d("onDestroy");
        // All cleanup, including the call to super, runs only while mContext is set.
        if (mContext != null) {
            unRegisterBroadcast();
            if (mCustomDialog != null) {
                mCustomDialog.dismiss();
                mCustomDialog = null;
            }
            fabButton = null;
            back_view = null;
            next_view = null;
            bookmark_view = null;
            home_view = null;
            download_view = null;
            progressBar = null;
            if (mWebView != null) {
                // The WebView is sent to an empty URL and stopped before its reference is dropped.
                mWebView.loadUrl("");
                mWebView.stopLoading();
                mWebView.clearView();
                mWebView = null;
            }
            // Once the context is null, processLeftArrowClick, processRightArrowClick and
            // shakeButton do nothing.
            mContext = null;
            super.onDestroy();
        }
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void getVideoData(final String link) {

            Log.d("TEST", "getVideoData newww");

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mCurrentVideo != null)
                                showInterstitial(mCurrentVideo);
                            else {
                                String url = URLDecoder.decode(link, "UTF-8");
                                if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                                    getFbLink(url, fbPage, fbTitle);
                                    Video video = new Video(System.currentTimeMillis() + ".mp4", url);
                                    showVideoDataDialog(video);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

}
