/*
 * Shows the details of one school. onCreate reads the school code and the search filters from the
 * launching Intent, shows a modal progress dialog and starts yxInfoThread. That thread POSTs the
 * code as form field "scode" and hands the reply body, or a status string, to handler on the main
 * thread. handler either shows a failure toast or passes the body to showResult, which fills the
 * TextViews from a JSON object. The filters are only kept so that zyListClick can forward them,
 * with the code, to YxZyListActivity.
 */
package cn.e21;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YxInfoActivity extends Activity {
	private String postUrl;
	private TextView xxmcTv;// 学校名称
	private TextView xxdlwzTv;// 学校地理位置
	private TextView xxxzTv;// 学校性质
	private TextView xxjxsjTv;// 学校建校时间
	private TextView xxbxddTv;// 学校办学地点
	private TextView xx211Tv;// 学校211
	private TextView xx985Tv;// 学校985
	private TextView xxjybTv;
	private TextView xxzgbmTv;// 学校主管部门
	private TextView xxzdxkTv;// 学校重点学科
	private TextView xxssdTv;// 学校硕士点
	private TextView xxbsdTv;// 学校博士点
	private TextView xxtsgTv;// 学校图书馆
	private TextView xxzyTv;// 学校网址
	private TextView xxyjsyTv;// 研究生院
	private TextView xxdlyxTv;// 学校是否独立学院
	private TextView xxmbyxTv;// 学校是否民办院校
	private TextView xxzyzsTv;// 自主招生
	private TextView xxzxdhTv;// 招生咨询电话

	private String yxdm;
	private String search_subject;
	private String search_school_code;
	private String search_level;
	private String search_high_point;
	private String search_low_point;

	private ProgressDialog progressDialog;

	/**
	 * Runs on the main thread, so it may touch views, and it acts only on what 1, which
	 * yxInfoThread sends once per request. The two strings tested here are the ones yxInfoThread
	 * writes in place of a body: "01" for a non-200 status and "04" when the request threw. Any
	 * other string goes to showResult, including a body that is not JSON.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				String result = msg.getData().getString("result");

				if (result.equals("01")) {
					Toast.makeText(YxInfoActivity.this, "查询失财!",
							Toast.LENGTH_LONG).show();
				} else if (result.equals("04")) {
					Toast.makeText(YxInfoActivity.this, "查询错误!",
							Toast.LENGTH_LONG).show();
				} else {
					showResult(result);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yxinfo);
		// Read here, before yxInfoThread is started, because run builds its HttpPost from this
		// field.
		postUrl = getString(R.string.zyfx_yxinfo_url);

		xxmcTv = (TextView) findViewById(R.id.xxmcTv);
		xxdlwzTv = (TextView) findViewById(R.id.xxdlwzTv);
		xxxzTv = (TextView) findViewById(R.id.xxxzTv);
		xxjxsjTv = (TextView) findViewById(R.id.xxjxsjTv);
		xxbxddTv = (TextView) findViewById(R.id.xxbxddTv);
		xx211Tv = (TextView) findViewById(R.id.xx211Tv);
		xx985Tv = (TextView) findViewById(R.id.xx985Tv);
		xxjybTv = (TextView) findViewById(R.id.xxjybTv);
		xxzgbmTv = (TextView) findViewById(R.id.xxzgbmTv);
		xxzdxkTv = (TextView) findViewById(R.id.xxzdxkTv);
		xxssdTv = (TextView) findViewById(R.id.xxssdTv);
		xxbsdTv = (TextView) findViewById(R.id.xxbsdTv);
		xxtsgTv = (TextView) findViewById(R.id.xxtsgTv);
		xxzyTv = (TextView) findViewById(R.id.xxzyTv);
		xxyjsyTv = (TextView) findViewById(R.id.xxyjsyTv);
		xxdlyxTv = (TextView) findViewById(R.id.xxdlyxTv);
		xxmbyxTv = (TextView) findViewById(R.id.xxmbyxTv);
		xxzyzsTv = (TextView) findViewById(R.id.xxzyzsTv);
		xxzxdhTv = (TextView) findViewById(R.id.xxzxdhTv);

		// yxdm is used twice: as the "scode" form value of the request, and, copied into
		// search_school_code, as the code sent on to YxZyListActivity. A missing extra leaves both
		// null.
		Intent i = getIntent();
		yxdm = i.getStringExtra("yxdm");
		search_school_code = yxdm;
		search_subject = i.getStringExtra("search_subject");
		search_level = i.getStringExtra("search_level");
		search_high_point = i.getStringExtra("search_high_point");
		search_low_point = i.getStringExtra("search_low_point");

		try {

			// The dialog is created before the thread starts so that run, which dismisses it after
			// posting the result, has a dialog to dismiss.
			progressDialog = ProgressDialog.show(this, "正在查询", "请稍等...", true);
			new Thread(new yxInfoThread()).start();

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	/**
	 * Parses result as one JSON object and copies each listed key into its TextView in order.
	 * getString throws on the first missing key, so the views before that key keep their new text
	 * and the rest keep their layout text; the exception is only printed. A body that is not JSON
	 * fails at the constructor and changes no view.
	 */
	public void showResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			xxmcTv.setText(json.getString("company_realname"));
			xxdlwzTv.setText(json.getString("company_area"));
			xxxzTv.setText(json.getString("company_xzlb"));
			xxjxsjTv.setText(json.getString("company_create_date"));
			xxbxddTv.setText(json.getString("company_yxdz"));
			xx211Tv.setText(json.getString("company_211"));
			xx985Tv.setText(json.getString("company_985"));
			xxjybTv.setText(json.getString("company_jyb"));
			xxzgbmTv.setText(json.getString("company_zgbmmc"));
			xxzdxkTv.setText(json.getString("company_national_key_disciplines"));
			xxssdTv.setText(json.getString("company_master_awarded"));
			xxbsdTv.setText(json.getString("company_doctor_awarded"));
			xxtsgTv.setText(json.getString("company_library"));
			xxzyTv.setText(json.getString("company_http"));
			xxyjsyTv.setText(json.getString("company_have_graduate"));
			xxdlyxTv.setText(json.getString("company_is_independent_colleges"));

			xxmbyxTv.setText(json.getString("company_is_private_colleges"));
			xxzyzsTv.setText(json.getString("company_self_enrollment"));
			xxzxdhTv.setText(json.getString("company_tel"));
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Forwards the school code and the four filters received in onCreate, so the next screen can
	 * query this school's majors under the same search.
	 */
	public void zyListClick(View v) {
		// 点击查询高校所有专业
		Intent i = new Intent();
		// 传递学校代码
		i.putExtra("search_school_code", search_school_code);
		i.putExtra("search_subject", search_subject);
		i.putExtra("search_level", search_level);
		i.putExtra("search_high_point", search_high_point);
		i.putExtra("search_low_point", search_low_point);
		i.setClass(YxInfoActivity.this, YxZyListActivity.class);
		startActivity(i);

	}

	public void goBackClick(View v) {
		finish();
	}

	/**
	 * Does the network call off the main thread. strResult starts as "04", so an exception
	 * anywhere in the request leaves that value. A non-200 status replaces it with "01", and a 200
	 * replaces it with the whole body. For example, a 500 reply gives "01", which handler turns
	 * into a toast.
	 */
	class yxInfoThread implements Runnable {

		@Override
		public void run() {

			HttpPost httpRequest = new HttpPost(postUrl);
			List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair("scode", yxdm));

			HttpResponse httpResponse;

			String strResult = "04";

			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

				httpResponse = new DefaultHttpClient().execute(httpRequest);

				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					strResult = EntityUtils.toString(httpResponse.getEntity());

				} else {
					strResult = "01";
				}
			} catch (Exception e) {

			}

			// The result goes through handler because only the main thread may update the views.
			Message msg = new Message();
			msg.what = 1;
			Bundle b = new Bundle();
			b.putString("result", strResult);
			msg.setData(b);
			handler.sendMessage(msg);
			progressDialog.dismiss();
		}
	}

}
