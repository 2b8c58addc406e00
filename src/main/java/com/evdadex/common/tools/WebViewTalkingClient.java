/*
 * Makes a WebView read clicked text aloud. After each page load it injects a script that, on a
 * click in the body, shades the clicked element grey, passes its text to speak through the
 * "android" object and restores the background 1.5 s later. speak hands the text to TextToSpeech,
 * cutting off speech in progress.
 */
package com.evdadex.common.tools;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewTalkingClient extends WebViewClient{

	String lastClicked = "";
	
	private TextToSpeech tts;
	
	/**
	 * The two arrays are used first in, first out, so each timeout restores the oldest highlighted
	 * element and overlapping clicks unwind in order.
	 */
	String onMouseUpUnhighlight =
		"function (event){" +
			"queueEl.shift().style.background = queueBackground.shift();" +
		"}";
		
	String onMouseDownHighlight = 
	    "function (event){" + 
	    	"queueEl.push(event.srcElement);" +
	    	"queueBackground.push(event.srcElement.style.background);" +
	    	"event.srcElement.style.background='#cccccc';" +
	    	"android.speak(event.srcElement.innerText);" +
	    	"setTimeout(" + onMouseUpUnhighlight + ", 1500)" +
	    "}";
	
	private TextToSpeech.OnInitListener ttsInitListener= new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status) {}
	};
	
	public WebViewTalkingClient(WebView webView,
			Context context){
		
		webView.addJavascriptInterface(this, "android");
		
		tts = new TextToSpeech(context, ttsInitListener);
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The first click on a URL only records it and blocks loading by returning true; clicking
        // the same URL again returns false, so the WebView loads it.
        if(lastClicked.equals(url)) {
            return false;
        }
        lastClicked = url;
        return true;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        setupJscript(view);
    }
    
    void setupJscript(WebView webView) {
        String jsCode = "javascript:" +
            "var x=document.getElementsByTagName('body')[0]; " +
            "var queueEl = [];" +
            "var queueBackground = [];" +
            "x.onclick = "+ onMouseDownHighlight +";";
        webView.loadUrl(jsCode);
    }
    
    @JavascriptInterface
    public int speak(String word){
    	// QUEUE_FLUSH drops anything still queued or speaking; the return value is always 0.
    	tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
    	return 0;
    }
}
