/*
 * onCreate reads the major code, shows a progress dialog and starts zyInfoThread, which posts the
 * code through ZyfxActivity.post off the main thread. The answer comes back as message 1 to
 * handler, created on the main thread, which toasts the two error codes or sets the text view.
 */
package cn.e21;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Shows the details of one major, identified by the "zydm" extra, fetched on a worker thread the
 * way YxInfoActivity fetches a school.
 */
public class ZyInfoActivity extends Activity {
	private String postUrl;
	private TextView zyinfoTv;// 专业介绍
	private String zydm;

	private ProgressDialog progressDialog;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				String result = msg.getData().getString("result");

				// "01" (a non-200 status) and "04" (a failed request) are the codes post itself
				// makes; any other body, even another short code, is shown as the major's text.
				if (result.equals("01")) {
					Toast.makeText(ZyInfoActivity.this, "查询失败!",
							Toast.LENGTH_LONG).show();
				} else if (result.equals("04")) {
					Toast.makeText(ZyInfoActivity.this, "查询错误!",
							Toast.LENGTH_LONG).show();
				} else {
					zyinfoTv.setText(result);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zyinfo);
		postUrl = getString(R.string.zyfx_zyinfo_url);
		zyinfoTv = (TextView) findViewById(R.id.zyinfo);
		zydm = getIntent().getStringExtra("zydm");

		progressDialog = ProgressDialog.show(this, "正在查询", "请稍等...", true);
		new Thread(new zyInfoThread()).start();
	}

	class zyInfoThread implements Runnable {

		@Override
		public void run() {

			List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair("zydm", zydm));

			// Message 1 carries the answer under "result", which is what handleMessage reads.
			Message msg = handler.obtainMessage(1);
			msg.getData().putString("result", ZyfxActivity.post(postUrl, pairs));
			handler.sendMessage(msg);
			progressDialog.dismiss();
		}
	}

}
