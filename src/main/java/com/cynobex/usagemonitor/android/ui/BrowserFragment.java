/*
 * Hosts a JavaScript-enabled WebView that loads the URL from its arguments and keeps navigation
 * inside itself. Load progress goes from the WebChromeClient to the host activity through
 * BrowserFragmentListener. The listener is captured in onAttach and dropped in onDetach.
 */
package com.cynobex.usagemonitor.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserFragment extends Fragment {
	
	/**
	 * Argument key from which onCreateView reads the page URL.
	 */
	private static final String ARG_URL = "ARG_URL";
	
	private BrowserFragmentListener listener;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Utils.logDebug("BrowserFragment.onCreateView");
		WebView webView = new WebView(inflater.getContext());
		
		configureWebView(webView);
		
		Bundle arguments = getArguments();
		// Without arguments the WebView stays blank.
		if (arguments != null) {

			String url = getArguments().getString(ARG_URL);
			webView.loadUrl(url);
		}

		return webView;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	// A host that does not implement the interface leaves listener null, so progress is
	    	// only logged.
	    	listener = (BrowserFragmentListener) activity;
	    } catch (ClassCastException e) {
	    	Utils.logDebug("BrowserFragment.getListener cannot cast activity to BrowserFragmentListener");
	    }
	}	
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that progress callbacks arriving after detach do not reach the old activity.
		listener = null;
	}
	
	private void configureWebView(WebView webView) {

		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				
				Utils.logDebug("BrowserFragment.onProgressChanged " + newProgress);
				
				if (listener != null) {
					listener.onProgress(newProgress);
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Only web schemes are followed, in this same view; any other scheme is logged and
				// dropped. Returning true in both cases stops the WebView from handling the URL
				// itself.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
				} else {
					Utils.logInfo("BrowserFragment.shouldOverrideUrlLoading unsupported URL " + url);
				}
				
		        return true;
		    }
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
				Utils.logWarning("BrowserFragment error " + description);
			}
		});
	}
	
	public interface BrowserFragmentListener {
		public void onProgress(int progress);
	}
}
