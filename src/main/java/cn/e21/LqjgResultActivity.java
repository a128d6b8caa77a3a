/*
 * Shows one query result passed in by LqjgActivity: the intent's result JSON and the keyString
 * digest computed from it. Fields are filled only when keyString equals the JSON's check_code;
 * otherwise a toast is shown and onCreate returns early. In that case the WebView below is never
 * configured or loaded.
 */
package cn.e21;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class LqjgResultActivity extends Activity {

	private TextView tvBmh, tvxm, tvYxmc, tvZymc, tvPcmc, tvKsztmc,tv_tdyymc;
	private LinearLayout lay_tdyy;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lqjg_show);
		tvBmh = (TextView) findViewById(R.id.tv_bmh);
		tvxm = (TextView) findViewById(R.id.tv_xm);
		tvYxmc = (TextView) findViewById(R.id.tv_yxmc);
		tvZymc = (TextView) findViewById(R.id.tv_zymc);
		tvPcmc = (TextView) findViewById(R.id.tv_pcmc);
		tvKsztmc = (TextView) findViewById(R.id.tv_ksztmc);
		tv_tdyymc = (TextView)findViewById(R.id.tv_tdyymc);
		lay_tdyy = (LinearLayout)findViewById(R.id.lay_tdyy);
		// The reason row starts hidden and is shown only when tdyymc has non-blank text.
		lay_tdyy.setVisibility(View.GONE);
		webView = (WebView) findViewById(R.id.resultWeb);
		Intent intent = getIntent();
		String result = intent.getStringExtra("result");
		String keyString = intent.getStringExtra("keyString");

		try {
			// All keys are read before any view is set, so a missing key throws JSONException and
			// leaves every view empty. The WebView setup still runs after the catch.
			JSONObject json = new JSONObject(result);
			String bmh = json.getString("bmh");
			String xm = json.getString("xm");
			String yxmc = json.getString("yxmc");
			String zymc = json.getString("zymc");
			String pcmc = json.getString("pcmc");
			String ksztmc = json.getString("ksztmc");
			String tdyymc = json.getString("tdyymc");
			String check_code = json.getString("check_code");
			if (!keyString.equals(check_code)) {
				Toast.makeText(LqjgResultActivity.this, "数据非安全访问！",
						Toast.LENGTH_LONG).show();
				// Returning here skips the WebView setup below, so no page is loaded on a
				// mismatch.
				return;
			} else {
				tvBmh.setText(bmh);
				tvxm.setText(xm);
				tvYxmc.setText(yxmc);
				tvZymc.setText(zymc);
				tvPcmc.setText(pcmc);
				tvKsztmc.setText(ksztmc);
				if (tdyymc != null && tdyymc.trim().length() > 0){
					lay_tdyy.setVisibility(View.VISIBLE);
					tv_tdyymc.setText(tdyymc);
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

		WebSettings wSet = webView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setDefaultTextEncodingName("UTF-8");
		wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setBackgroundColor(Color.TRANSPARENT);
		if (isNetworkAvailable(this)) {// 网络判断
			try {
				webView.loadUrl(getString(R.string.resultLinkUrl));
			} catch (Exception e) {

			}
		} else {
			// Offline, the bundled asset page replaces the remote resultLinkUrl page.
			webView.loadUrl("file:///android_asset/404.html");
		}
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Finishing closes only this screen and returns to the activity beneath it in the back stack.
	 */
	public void goBackClick(View view) {
		finish();
	}

}
