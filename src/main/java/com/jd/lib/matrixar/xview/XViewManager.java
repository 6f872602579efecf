package com.jd.lib.matrixar.xview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jd.lib.matrixar.util.IntentUtil;
import com.jd.lib.matrixar.util.Logger;

/**
 * Shows a web page (the XView) over the camera in a given layout. The page talks to the app through
 * the JavaScript object "nativeARMatrix" (postMessage(json)); the app answers with loadUrl.
 * The layout's visibility is left to the callers, except close() which hides it.
 */
public final class XViewManager {

    /** Receives the page's request JSON on the main thread. */
    public abstract static class ResultListener {
        public abstract void onResult(String json);
    }

    private static final String JS_NAME = "nativeARMatrix";

    private Activity activity;
    private RelativeLayout layout;
    private WebView webView;
    private TextView closeButton;

    /**
     * Loads url into a WebView filling layout (the current one is reused). onDisplayed hears the
     * first finished load of this show, onError a failed main page load; with closable a "×" button
     * at the top right calls onClose.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public void show(Activity activity, RelativeLayout layout, String url, boolean closable,
                     View.OnClickListener onClose, final View.OnClickListener onError,
                     final View.OnClickListener onDisplayed, ResultListener listener) {
        Logger.log("XViewManager::show()url=" + url);
        this.activity = activity;
        this.layout = layout;
        if (webView == null) {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            layout.addView(webView, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        webView.removeJavascriptInterface(JS_NAME);
        webView.addJavascriptInterface(new JsBridge(listener), JS_NAME);
        webView.setWebViewClient(new PageClient(onDisplayed, onError));

        removeCloseButton();
        if (closable) {
            closeButton = new TextView(activity);
            closeButton.setText("×");
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            closeButton.setTextColor(Color.WHITE);
            closeButton.setBackgroundColor(0x80000000);
            closeButton.setGravity(Gravity.CENTER);
            int size = IntentUtil.dpToPx(activity, 40);
            int margin = IntentUtil.dpToPx(activity, 12);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(margin, margin, margin, margin);
            closeButton.setOnClickListener(onClose);
            layout.addView(closeButton, lp);
        }
        webView.loadUrl(url);
    }

    /** Hides the layout and destroys the WebView. */
    public void close() {
        Logger.log("XViewManager::close()");
        if (layout != null) {
            layout.setVisibility(View.INVISIBLE);
        }
        removeCloseButton();
        if (webView != null) {
            if (layout != null) {
                layout.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
    }

    /** Loads url (e.g. "javascript:...") into the current page on the UI thread; no-op without one. */
    public void loadUrl(final String url) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
        });
    }

    private void removeCloseButton() {
        if (closeButton != null) {
            if (layout != null) {
                layout.removeView(closeButton);
            }
            closeButton = null;
        }
    }

    /** The object the page sees as window.nativeARMatrix. */
    static final class JsBridge {
        private final ResultListener listener;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        JsBridge(ResultListener listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public void postMessage(final String json) {
            Logger.debug("XViewManager::postMessage()json=" + json);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(json);
                }
            });
        }
    }

    /** Reports the first finished load of a show (unless it failed) and the first failed main page load. */
    static final class PageClient extends WebViewClient {
        private final View.OnClickListener onDisplayed;
        private final View.OnClickListener onError;
        private boolean displayed;
        private boolean failed;

        PageClient(View.OnClickListener onDisplayed, View.OnClickListener onError) {
            this.onDisplayed = onDisplayed;
            this.onError = onError;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!displayed && !failed) {
                displayed = true;
                onDisplayed.onClick(view);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Not passed to super: that would call the older overload below a second time.
            if (request.isForMainFrame()) {
                fail(view, String.valueOf(error.getDescription()));
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Called for the main page only, on systems older than Android 6.
            fail(view, description);
        }

        private void fail(WebView view, String description) {
            Logger.error("XViewManager::onReceivedError()" + description);
            if (!failed) {
                failed = true;
                onError.onClick(view);
            }
        }
    }
}
