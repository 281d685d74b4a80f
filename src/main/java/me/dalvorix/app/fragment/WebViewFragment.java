package me.dalvorix.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.dalvorix.app.R;

/**
 * Shows a web page in the content pane.
 */
public class WebViewFragment extends Fragment {

	public static final String TAG = WebViewFragment.class.getSimpleName();

	private WebView webView;
	private String url;

	/** Loads the page at once when the view exists, otherwise when it is created. */
	public void setUrl(String url) {
		this.url = url;
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = (WebView) inflater.inflate(R.layout.webview, container, false);
		// Links open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		if (url != null) {
			webView.loadUrl(url);
		}
		return webView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		webView = null;
	}
}
