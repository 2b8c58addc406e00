/*
 * Shows a web page inside a detail pane that reuses one WebView across view recreation.
 * DisplayItem reads option flags from its Data array and takes the address from ImageUrl. It loads
 * the page at once when the pane is visible, or keeps it in pendingURL until onFragmentVisible
 * reports the pane visible. WebClient shows and hides the progress bar, builds shareData when a
 * page finishes, and attaches the tap-to-speak script through WebViewJHost. WebViewJHost is
 * registered with the page as JavaHost so page scripts can call back into the app.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.media.AudioManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evdadex.common.ShareData;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class ItemDetailsWeb extends ItemDetailsFrame {
    /**
     * Shown when a page starts loading and hidden when it finishes or fails.
     */
    View progresssBar=null;
    WebView webview=null;
    /**
     * Root view kept across view recreation; onCreateView returns it instead of inflating again,
     * so the WebView and its loaded page survive.
     */
    View FragmentView=null;
    WebViewJHost JH=null;

    /**
     * doSpeak turns on the tap-to-speak script and the link-holding rule in WebClient; it is read
     * when the view is created, so it must be set before then.
     */
    protected Boolean doSpeak=false;
    /**
     * doJava and handleBack are switched on by DisplayItem from its Data array and are never
     * switched off again in this class.
     */
    protected Boolean doJava=false;
    protected Boolean handleBack=false;
    /**
     * When non-null, this replaces the page title in the share data built after each page load.
     */
    String title=null;

    public ItemDetailsWeb(){
        // Selects the web layout through the inherited layoutId field.
        layoutId = R.layout.activity_item_details_web;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (FragmentView==null) return super.onCreateView(inflater,container,savedInstanceState);
        else return FragmentView;
    }

    @Override
    public void onDestroyView() {
        // The cached view has to be detached from its old parent here, because Android throws
        // IllegalStateException when a view that still has a parent is added again after
        // onCreateView returns it.
        if (FragmentView != null) {
            ViewGroup parent = (ViewGroup) FragmentView.getParent();
            if(parent!=null)
                parent.removeView(FragmentView);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup runs only for a newly inflated view; when the cached view comes back, the WebView
        // keeps its settings, client and JavaScript host.
        if (FragmentView!=view) {
            FragmentView = view;
            // A new view has nothing loaded yet, so any URL left over from the old view is
            // dropped.
            pendingURL = null;
            progresssBar=view.findViewById(R.id.progressBar);
            webview = (WebView) view.findViewById(R.id.webView);
            webview.setBackgroundColor(Color.TRANSPARENT);
            WebSettings WS = webview.getSettings();
            WS.setBuiltInZoomControls(true); //allow zoom
            WS.setTextZoom(100);
            WS.setDomStorageEnabled(true);
            // The cache is cleared once per new view, and later loads then prefer cached copies,
            // even stale ones, over the network.
            webview.clearCache(true);
            WS.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
             int Orientation=getResources().getConfiguration().orientation;
            try {
                // In portrait the page is fitted to the screen width through wide viewport and
                // overview mode; in landscape both are off and the page uses the device width.
                if (Orientation== Configuration.ORIENTATION_PORTRAIT) {
                    WS.setLoadWithOverviewMode(true);
                    WS.setUseWideViewPort(true);
                } else {
                    WS.setLoadWithOverviewMode(false);
                    WS.setUseWideViewPort(false);
                }
            } catch (Exception ignore) {
            }
            setNewSettings(WS);
            // This only covers a doJava flag set before the view exists; DisplayItem(String)
            // applies the flag again for flags that arrive later.
            if (doJava) WS.setJavaScriptEnabled(true);
            // Creating the host also turns JavaScript on and registers the host with the page as
            // JavaHost.
            JH = new WebViewJHost(webview, getActivity(),doSpeak);
            webview.setWebViewClient(new WebClient());
            setZoomControlsVisibility(webview,false);
            // The hardware volume keys now control the media stream for the hosting activity.
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
         }
    }

    private void setNewSettings(WebSettings WS) {
        // setMixedContentMode exists only from API 21, so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WS.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    @Override
    public void onFragmentVisible(boolean visible) {
        super.onFragmentVisible(visible);
        // A URL requested while the pane was hidden is loaded the first time it becomes visible,
        // then cleared so that later visibility changes don't load it again.
        if (visible && pendingURL != null) {
            DisplayItem(pendingURL);
            pendingURL = null;
        }
    }

    @Override
    public void DisplayItem(String ItemId, Serializable[] Data, Serializable[] Labels,String ImageUrl, String Type) {
        // Entries are compared by their upper-cased toString, so "JavaScript" and "javascript"
        // both match; entries that match neither keyword are ignored.
        if(Data!=null)
            for(Serializable value:Data){
                if(value!=null && value.toString().toUpperCase().equals("JAVASCRIPT")) doJava=true;
                if(value!=null && value.toString().toUpperCase().equals("HANDLEBACK")) handleBack=true;
            };
        DisplayUrl(ImageUrl);
    }

    private String pendingURL = null;
    /**
     * A second call while the pane is hidden overwrites the earlier pending URL, so only the last
     * one gets loaded.
     */
    private void DisplayUrl(String Url) {
        if (pageVisible) DisplayItem(Url);
        else pendingURL=Url;
    }

    private void DisplayItem(String Url) {
        // The page currently shown, compared ignoring case, is not loaded again, so its scroll
        // position and state are kept.
        if(Url!=null && Url.equalsIgnoreCase(webview.getUrl())) return;
        // onPageFinished rebuilds shareData, so the share button comes back only after the new
        // page has loaded.
        shareData=null; //hide share button
        if(doJava) webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(Url);
    }

    @Override
    public boolean onBackPressed() {
        // With handleBack, the back key steps through page history first and returns false after
        // going back; it returns true when there is no history, when handleBack is off, or when
        // the WebView throws.
        if(handleBack) try{
            if (webview.canGoBack()) {
                webview.goBack();
                return false;
            }
        } catch (Exception ignore){
        }
        return true;
    }

    @Override
    protected void onMenu(final ShareData data) {
        if(data==null) return;
        // Measuring with UNSPECIFIED in both dimensions makes the WebView report its full content
        // size instead of its on-screen size.
        webview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), //the longest to take a picture
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int oldL = webview.getLeft();
        final int oldT = webview.getTop();
        final int oldB = webview.getBottom();
        final int oldR = webview.getRight();
        int newWidth = webview.getMeasuredWidth();
        int newHeight = webview.getMeasuredHeight();
        // Example: a WebView shown at 1080x1600 whose content measures 1080x4200 is laid out at
        // 0,0,1080,4200; when the next picture arrives, the base menu runs on the enlarged view
        // and the old bounds are then restored. If the content fits, the base menu runs at once.
        if(newWidth> oldR-oldL||newHeight>oldB-oldT) {
            webview.layout(0, 0, newWidth, newHeight);
            webview.setPictureListener(new WebView.PictureListener() {
                public void onNewPicture(WebView view, Picture picture) {
                    // The listener removes itself first, so it fires only once for each menu
                    // request.
                    webview.setPictureListener(null);
                    ItemDetailsWeb.super.onMenu(data);
                    webview.layout(oldL, oldT, oldR, oldB);
                }
            });
        }
        else super.onMenu(data);
    }

    class WebClient extends WebViewClient {
        /**
         * URL of the last link that was held back; it starts empty, so the first tap never
         * matches.
         */
        String lastClicked="";
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progresssBar.setVisibility(View.VISIBLE);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progresssBar.setVisibility(View.INVISIBLE);
            ShowImageHelp(true);
            // shareData is built from the finished WebView, with the title field taking priority
            // over the page title.
            shareData = new ShareData(title == null ? view.getTitle() : title, null, view);
            if (JH != null) JH.Attach(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Without speech, links are followed normally. With speech, each new link is held back
            // once and followed when tapped again. Example: tap A is blocked, tap A again loads,
            // tap B is blocked. lastClicked is not reset after a link goes through, so a third tap
            // on A also loads.
            if (!doSpeak) return false;
            if (lastClicked.equals(url)) return false;
            lastClicked = url;
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The error page is replaced by a blank page before the toast reports the description.
            view.clearView();
            view.loadUrl("about:blank");
            progresssBar.setVisibility(View.INVISIBLE);
            Toast.makeText(view.getContext(), "Error! " + description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            final String message;
            // The primary error picks the message; any other code gets the generic text.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message="The certificate authority is not trusted.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_EXPIRED:
                    message="The certificate has expired.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
                default:
                    message = "SSL Certificate error.";
            }
            // The load is cancelled before the dialog appears, so the page stays unloaded whatever
            // the user taps; OK only closes the dialog.
            handler.cancel();
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message + " The page is not loaded.");
            builder.setNegativeButton("OK", null);
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static void setZoomControlsVisibility(final WebView webview, final boolean visible) {
        // The Runnable runs directly on the calling thread, so the setting takes effect before the
        // method returns; the zoom buttons are hidden while pinch zoom stays enabled.
        new Runnable() {
            @Override
            public void run() {
                webview.getSettings().setDisplayZoomControls(visible);
            }
        }.run();
    }

    class WebViewJHost {
        /**
         * Restores the oldest highlighted element by shifting the first entry off both queues, so
         * elements are restored in the order they were highlighted, with a 0.5s fade.
         */
        String onMouseUpUnhighlight = "function (event) { var sE = queueElement.shift(); sE.style.background = queueBckgrnd.shift(); sE.style.transition = 'background-color 0.5s';}";
        /**
         * Click handler: it walks up to the nearest SECTION, TABLE or DIV ancestor, or stops at
         * the top, and ignores that element if it is already highlighted. Otherwise it passes the
         * element's text to JavaHost.Speak, queues the element with its old background, flashes it
         * red and schedules the restore 1s later. The queues are globals created by Attach.
         */
        String onMouseDownHighlight ="function (event) {" +
                "var sE = event.srcElement; " +
                "while (sE.nodeName != 'SECTION' && sE.nodeName != 'TABLE' && sE.nodeName != 'DIV' && " +
                "       sE.parentNode != null && sE.parentNode != undefined && sE.parentNode.innerText != undefined) " +
                "       sE = sE.parentNode;" +
                "if (queueElement.indexOf(sE)>=0) return;" +
                "JavaHost.Speak(sE.innerText);" +
                "queueElement.push(sE);" +
                "queueBckgrnd.push(sE.style.background);" +
                "sE.style.background='#ff0000';" +
                "sE.style.transition = 'background-color 0.1s';" +
                "setTimeout(" + onMouseUpUnhighlight + ", 1000)}";
        boolean speak;
        /**
         * A weak reference, so the host doesn't keep the activity alive; it is null when the
         * context is not an Activity, and Close then does nothing.
         */
        WeakReference<Activity> activity;

        private WebViewJHost(WebView webview, Context context, boolean doSpeak) {
            speak = doSpeak;
            // JavaScript is enabled here whether or not doJava is set.
            webview.getSettings().setJavaScriptEnabled(true);
            // Page scripts can call the public @JavascriptInterface methods under the name
            // JavaHost.
            webview.addJavascriptInterface(this, "JavaHost");
            activity = (context instanceof Activity) ? new WeakReference<Activity>((Activity) context) : null;
        }

        @JavascriptInterface
        public int Close() {
            // Each bridge method swallows its exceptions and returns 0.
            try {
                Activity callerActivity = (activity == null) ? null : activity.get();
                if (callerActivity != null) callerActivity.finish();
            } catch (Exception ignore) {
            }
            return 0;
        }

        @JavascriptInterface
        public int Speak(String text) {
            // Hands the text to the inherited speak method.
            speak(text);
            return 0;
        }

        @JavascriptInterface
        public int OpenEmail() {
            try {
                // ACTION_MAIN with the email category opens the default email app's main screen in
                // its own task; startActivity here is the enclosing class's method, and failures
                // such as no matching app are ignored.
                Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.addCategory(Intent.CATEGORY_APP_EMAIL);
                startActivity(mainIntent);
            } catch (Exception ignore) {
            }
            return 0;
        }

        @JavascriptInterface
        public int OpenSMS() {
            try {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Same pattern as OpenEmail, opening the default messaging app.
                mainIntent.addCategory(Intent.CATEGORY_APP_MESSAGING);
                startActivity(mainIntent);
            } catch (Exception ignore) {
            }
            return 0;
        }

        protected void Attach(WebView view) {
            // Does nothing unless speech is on. Runs after every page finish, and the script
            // creates empty queues and replaces the body's onclick, so each page gets a fresh
            // handler.
            if (!speak) return;
            view.loadUrl(
                    "javascript:" +
                            "var x=document.getElementsByTagName('body')[0];" +
                            " var queueElement = [];var queueBckgrnd = [];" +
                            "x.onclick = " + onMouseDownHighlight + ";");
        }

    }
}
