/*
 * Lets the user enter a 14-character registration number and a 6-character birth-date value,
 * stores them in the "data" preferences, and posts them with the app's version name to the postUrl
 * resource on a background thread. The worker thread passes the raw response body, or a two-digit
 * error code, to the main-thread handler in a what=1 message. The handler turns codes into toasts,
 * or derives an MD5 key from the body and opens LqjgResultActivity with both. The click listener
 * must set bmhStr, csnyStr and pinfo before the thread starts, because the thread reads them.
 */
package cn.e21;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LqjgActivity extends Activity {

	private ImageButton lqcxBtn;
	private EditText bmhtxt;
	private EditText csnytxt;
	/**
	 * Trimmed inputs captured at click time; the worker thread reads these fields, never the
	 * EditText views.
	 */
	private String bmhStr;
	private String csnyStr;
	private String versionName;
	private String postUrl;
	/**
	 * Set by the click listener just before the query thread starts; the thread reads its
	 * versionName.
	 */
	private PackageInfo pinfo = null;
	/**
	 * Shown on the main thread before the query starts and dismissed by the worker thread at the
	 * end of run.
	 */
	ProgressDialog progressDialog;

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lqjg);

		postUrl = getString(R.string.postUrl);

		bmhtxt = (EditText) findViewById(R.id.tx_bmh);
		csnytxt = (EditText) findViewById(R.id.tx_csny);
		lqcxBtn = (ImageButton) findViewById(R.id.lqcxBtn);
		lqcxBtn.setOnClickListener(new ztcxClickLister());

		// Restores the values last written by saveSet; when nothing is stored getString returns
		// null and the fields show empty.
		SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
		String bmh = sharedata.getString("bmh", null);
		String csrq = sharedata.getString("csrq", null);

		bmhtxt.setText(bmh);
		csnytxt.setText(csrq);

		webView = (WebView) findViewById(R.id.mainWeb);
		WebSettings wSet = webView.getSettings();
		// The page is always fetched fresh rather than taken from the WebView cache.
		wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wSet.setJavaScriptEnabled(true);
		wSet.setDefaultTextEncodingName("UTF-8");
		webView.setBackgroundColor(Color.TRANSPARENT);
		if (isNetworkAvailable(this)) {// 网络判断
			try {
				webView.loadUrl(getString(R.string.mainLinkUrl));
			} catch (Exception e) {
			}
		} else {
			// With no connected network a bundled asset page is shown instead of the remote
			// mainLinkUrl page.
			webView.loadUrl("file:///android_asset/404.html");
		}
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, hence the null check
		// before isConnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Called on every click before validation, so even rejected input is restored on the next
	 * launch.
	 */
	public void saveSet(String bmh, String csrq) {
		SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("bmh", bmh);
		editor.putString("csrq", csrq);
		editor.commit();
	}

	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters.
	 */
	public static String Md5(String plainText) {
		StringBuffer buf = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.update(plainText.getBytes());

			byte b[] = md.digest();

			int i;

			buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				// Java bytes are signed, so negatives are shifted into 0..255: byte -1 becomes 255
				// and renders as ff.
				if (i < 0)
					i += 256;
				// Pads values below 16 so every byte gives two characters: 10 renders as a and is
				// padded to 0a.
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * Runs the form POST off the main thread and always reports back through the handler, even
	 * when the request fails.
	 */
	class lqcxThread implements Runnable {
		@Override
		public void run() {
			HttpPost httpRequest = new HttpPost(postUrl);
			versionName = pinfo.versionName;
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("bmh", bmhStr));
			params.add(new BasicNameValuePair("sfzh", csnyStr));
			params.add(new BasicNameValuePair("version", versionName));
			// Code reported when encoding or execute throws, because the empty catch leaves this
			// value unchanged.
			String strResult = "04";// 网络访问错误;
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params,
						HTTP.UTF_8));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpRequest);
				// Any status other than 200 becomes 01; a 200 body is passed on unparsed.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					strResult = EntityUtils.toString(httpResponse.getEntity());
				} else {
					strResult = "01";// 异常返回
				}
			} catch (Exception e) {
			}
			Message msg = new Message();
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("result", strResult);
			msg.setData(bundle);
			handler.sendMessage(msg);
			progressDialog.dismiss();
		}
	}

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs on
	 * the UI thread and can show toasts and start activities.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = null;
			switch (msg.what) {
			case 1:
				result = msg.getData().getString("result");
				// A body equal to 01 through 05 is a status code; any other body must contain a
				// comma to be treated as result data.
				if (result.equals("01")) {
					Toast.makeText(LqjgActivity.this, "查询失败!",
							Toast.LENGTH_SHORT).show();
				} else if (result.equals("02")) {
					Toast.makeText(LqjgActivity.this, "服务器数据维护中!",
							Toast.LENGTH_SHORT).show();
				} else if (result.equals("03")) {
					Toast.makeText(LqjgActivity.this, "参数错误!",
							Toast.LENGTH_SHORT).show();
				} else if (result.equals("04")) {
					Toast.makeText(LqjgActivity.this, "网络访问错误!",
							Toast.LENGTH_SHORT).show();
				} else if (result.equals("05")) {
					Toast.makeText(LqjgActivity.this, "录取状态数据暂未公布，请稍后查询!",
							Toast.LENGTH_SHORT).show();
				} else if (result.lastIndexOf(",") < 0) {// 不是录取数据
					Toast.makeText(LqjgActivity.this, "查询失败!",
							Toast.LENGTH_SHORT).show();
				} else {
					// 去除后面的逗号
					String temString = result.substring(0,
							result.lastIndexOf(","))
							+ "}";
					String security_code = "YOUR_SECURITY_CODE";
					// Cuts everything from the last comma and closes the brace, dropping the final
					// field, which is expected to be check_code. For example,
					// {"bmh":"1","check_code":"k"} becomes {"bmh":"1"}. The MD5 of that text plus
					// security_code becomes keyString, which the result screen compares with
					// check_code.
					String keyString = Md5(temString + security_code);
					// 跳转页面并传值
					Intent intent = new Intent();
					intent.setClass(LqjgActivity.this, LqjgResultActivity.class);
					// The full body, check_code included, is forwarded for LqjgResultActivity to
					// parse.
					intent.putExtra("result", result);
					intent.putExtra("keyString", keyString);
					startActivity(intent);
					// 切换软键盘
					InputMethodManager imm = (InputMethodManager) LqjgActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					// toggleSoftInput flips the keyboard's current visibility rather than always
					// hiding it.
					if (imm.isActive()) {
						imm.toggleSoftInput(
								InputMethodManager.SHOW_IMPLICIT,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}

				}
				break;
			}
		}
	};

	private final class ztcxClickLister implements View.OnClickListener {

		public void onClick(View v) {

			// Inputs are trimmed before the length checks, so surrounding spaces do not count.
			bmhStr = bmhtxt.getText().toString().trim();
			csnyStr = csnytxt.getText().toString().trim();
			saveSet(bmhStr, csnyStr);
			if (!isNetworkAvailable(LqjgActivity.this)) {
				Toast.makeText(LqjgActivity.this, "网络不可访问!", Toast.LENGTH_SHORT)
						.show();
			} else {
				try {
					// Package info is fetched on each online click so the worker sends the current
					// versionName.
					pinfo = getPackageManager().getPackageInfo("cn.e21",
							PackageManager.GET_CONFIGURATIONS);
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				// Checks run in order: empty number, number length 14, empty date, date length 6;
				// only the first failing check is reported and no request is sent.
				if (bmhStr.equals("")) {
					Toast.makeText(LqjgActivity.this, "报名号不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (bmhStr.length() != 14) {
					Toast.makeText(LqjgActivity.this, "报名号错误",
							Toast.LENGTH_SHORT).show();
				} else if (csnyStr.equals("")) {
					Toast.makeText(LqjgActivity.this, "出生日期不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (csnyStr.length() != 6) {
					Toast.makeText(LqjgActivity.this, "出生日期格式不对",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						// An indeterminate dialog opens before the thread starts; the thread's run
						// dismisses it.
						progressDialog = ProgressDialog.show(LqjgActivity.this,
								"正在查询", "请稍等...", true);
						new Thread(new lqcxThread()).start();
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}

				}
			}

		}
	}

	/**
	 * 跳转到入口界面
	 * 
	 * @param view
	 *            显示view
	 */
	public void showLeftMenu(View view) {

		((SlidingMenuView) findViewById(R.id.sliding_menu_view))
				.snapToScreen(0);
	}

	/**
	 * Back returns false without calling super, and every other key returns true as consumed, so
	 * the activity's default key handling never runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return true;
	}

	/**
	 * Parses and checks a result the same way LqjgResultActivity does, using views looked up in
	 * this activity. Every key is read before any view is set, so a missing key throws
	 * JSONException and no view changes. The reason row stays hidden unless tdyymc has non-blank
	 * text.
	 */
	public void showResult(String result, String keyStr) {
		TextView tvBmh = (TextView) findViewById(R.id.tv_bmh);
		TextView tvxm = (TextView) findViewById(R.id.tv_xm);
		TextView tvYxmc = (TextView) findViewById(R.id.tv_yxmc);
		TextView tvZymc = (TextView) findViewById(R.id.tv_zymc);
		TextView tvPcmc = (TextView) findViewById(R.id.tv_pcmc);
		TextView tvKsztmc = (TextView) findViewById(R.id.tv_ksztmc);
		TextView tv_tdyymc = (TextView) findViewById(R.id.tv_tdyymc);
		LinearLayout lay_tdyy = (LinearLayout) findViewById(R.id.lay_tdyy);
		lay_tdyy.setVisibility(View.GONE);
		try {
			JSONObject json = new JSONObject(result);
			String bmh = json.getString("bmh");
			String xm = json.getString("xm");
			String yxmc = json.getString("yxmc");
			String zymc = json.getString("zymc");
			String pcmc = json.getString("pcmc");
			String ksztmc = json.getString("ksztmc");
			String tdyymc = json.getString("tdyymc");
			String check_code = json.getString("check_code");
			if (!keyStr.equals(check_code)) {
				Toast.makeText(LqjgActivity.this, "数据非安全访问！",
						Toast.LENGTH_LONG).show();
			} else {
				tvBmh.setText(bmh);
				tvxm.setText(xm);
				tvYxmc.setText(yxmc);
				tvZymc.setText(zymc);
				tvPcmc.setText(pcmc);
				tvKsztmc.setText(ksztmc);
				if (tdyymc != null && tdyymc.trim().length() > 0) {
					lay_tdyy.setVisibility(View.VISIBLE);
					tv_tdyymc.setText(tdyymc);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
