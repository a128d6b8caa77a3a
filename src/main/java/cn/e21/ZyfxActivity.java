/*
 * Builds the analysis form, checks only that a score was typed, and sends the three fields from a
 * worker thread through the static post, which ZyInfoActivity also uses. The worker hands the
 * answer to handler on the main thread as message 1; error codes become toasts and anything else
 * goes to showResult, which reveals the result block and keeps the answer for the school list
 * button. resultJson is shared by showResult and that button, and stays null until one answer
 * parses.
 */
package cn.e21;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

/**
 * 志愿分析: posts the score, subject and area on a worker thread. The answer's text shows in
 * zyfxjg, and the school list button hands the whole answer on as "resultJson".
 */
public class ZyfxActivity extends Activity {
	private String postUrl;
	private EditText gkfsTxt;// 高考分数
	private Spinner wlkSp;// 文理科
	private Spinner yxssdSp;// 院校所在地
	private LinearLayout rsLayout;
	private TextView zyfxjgTv;// 分析结果
	private String resultJson;

	private ProgressDialog progressDialog;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				String result = msg.getData().getString("result");

				if (result.equals("01")) {
					Toast.makeText(ZyfxActivity.this, "查询失败!",
							Toast.LENGTH_SHORT).show();
				} else if (result.equals("03")) {
					Toast.makeText(ZyfxActivity.this, "参数错误!",
							Toast.LENGTH_SHORT).show();
				} else if (result.equals("04")) {
					Toast.makeText(ZyfxActivity.this, "网络访问错误!",
							Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.zyfx);
		postUrl = getString(R.string.zyfx_url);

		gkfsTxt = (EditText) findViewById(R.id.tx_gkfs);
		wlkSp = (Spinner) findViewById(R.id.sp_wlk);
		yxssdSp = (Spinner) findViewById(R.id.sp_yxssd);
		rsLayout = (LinearLayout) findViewById(R.id.zyfx_rs_layout);
		zyfxjgTv = (TextView) findViewById(R.id.zyfxjg);

		wlkSp.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner_item,
				new String[] { "文科", "理科" }));
		yxssdSp.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner_item,
				new String[] { "全部", "北京", "上海", "湖北", "湖南", "广东" }));

		findViewById(R.id.zyfxBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String gkfs = gkfsTxt.getText().toString().trim();
				// Only emptiness is checked here: "abc" is posted and left for the server to
				// refuse.
				if (gkfs.equals("")) {
					Toast.makeText(ZyfxActivity.this, "高考分数不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("gkfs", gkfs));
				// The spinners send their shown labels, e.g. 理科 or 湖北, not their indexes.
				pairs.add(new BasicNameValuePair("wlk", wlkSp.getSelectedItem().toString()));
				pairs.add(new BasicNameValuePair("yxssd", yxssdSp.getSelectedItem().toString()));
				progressDialog = ProgressDialog.show(ZyfxActivity.this, "正在分析", "请稍等...", true);
				new Thread(new zyfxThread(pairs)).start();
			}
		});

		findViewById(R.id.zyfx_xlist_Btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ZyfxActivity.this, YxListActivity.class);
				i.putExtra("resultJson", resultJson);
				startActivity(i);
			}
		});
	}

	public void showResult(String result) {
		try {
			// resultJson and the visible block change only after zyfxjg was read, so an answer
			// that doesn't parse leaves the earlier result and list data in place.
			zyfxjgTv.setText(new JSONObject(result).getString("zyfxjg"));
			resultJson = result;
			rsLayout.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the form UTF-8 encoded and answers the body of a 200, "01" for another status, or
	 * "04" when the request throws.
	 */
	static String post(String url, List<BasicNameValuePair> pairs) {
		// Stays "04" if anything below throws, since the catch is empty.
		String strResult = "04";// 网络访问错误
		try {
			HttpPost httpRequest = new HttpPost(url);
			httpRequest.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			// A 200 body is returned as it is, so a code the server sends with 200 reaches the
			// handler just as the local codes do.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} else {
				strResult = "01";// 异常返回
			}
		} catch (Exception e) {
		}
		return strResult;
	}

	class zyfxThread implements Runnable {
		private List<BasicNameValuePair> pairs;

		zyfxThread(List<BasicNameValuePair> pairs) {
			this.pairs = pairs;
		}

		@Override
		public void run() {
			// Runs off the main thread because post blocks on the network.
			Message msg = handler.obtainMessage(1);
			msg.getData().putString("result", post(postUrl, pairs));
			handler.sendMessage(msg);
			progressDialog.dismiss();
		}
	}

}
