/*
 * Sets up the WebView for uncached, script-enabled, UTF-8 pages on a transparent background, then
 * picks the URL once in onCreate from MainActivity.isNetworkAvailable.
 */
package cn.e21;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Shows the web page whose URL comes in the "key" extra, or the offline page without a network.
 */
public class WebUrlActivity extends Activity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weburl);

		webView = (WebView) findViewById(R.id.webUrl);
		WebSettings wSet = webView.getSettings();
		// Every load goes to the network, never to the WebView cache.
		wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wSet.setJavaScriptEnabled(true);
		wSet.setDefaultTextEncodingName("UTF-8");
		// Transparent so the layout's own background shows behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		if (MainActivity.isNetworkAvailable(this)) {// 网络判断
			webView.loadUrl(getIntent().getStringExtra("key"));
		} else {
			webView.loadUrl("file:///android_asset/404.html");
		}
	}
}
