/*
 * Lists the majors a school offers under the search filters received from YxInfoActivity. onCreate
 * shows a modal progress dialog and starts loadData. Its getData POSTs the school code and filters
 * and parses the JSON array reply into maps. loadData then sends message 0, and handler, on the
 * main thread, builds the adapter over that list. Tapping a major opens ZyInfoActivity with the
 * major's code.
 */
package cn.e21;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YxZyListActivity extends Activity {
	
	private String postUrl;
	
	private String search_school_code;
	private String search_subject;
	private String search_level;
	private String search_high_point;
	private String search_low_point;
	
	private ListView listView;
	
	private ArrayList<HashMap<String, String>> list;
	private SimpleAdapter adapter;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Builds a new adapter on message 0 instead of updating an existing one, because list is only
	 * assigned by loadData, just before the message is sent.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adapter = new SimpleAdapter(YxZyListActivity.this, list, R.layout.list_zylist_item, 
						new String[]{"zymc"}, new int[]{R.id.zymc});
				listView.setAdapter(adapter);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * One Thread object created with the activity and started once by onCreate. list is written
	 * before sendEmptyMessage, so handler sees the finished list.
	 */
	private Thread loadData = new Thread(){
		@Override
		public void run() {
			list = getData();
			handler.sendEmptyMessage(0);
			progressDialog.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zyfx_yxzylist);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new onLVclick());
	
		Intent i = getIntent();
		
		search_school_code = i.getStringExtra("search_school_code");
		search_subject = i.getStringExtra("search_subject");
		search_level = i.getStringExtra("search_level");
		search_high_point = i.getStringExtra("search_high_point");
		search_low_point = i.getStringExtra("search_low_point");

		postUrl = getString(R.string.zyfx_yxzylist_url);
		
		// Shown before loadData starts, because its run dismisses this dialog when it finishes.
		progressDialog = ProgressDialog.show(YxZyListActivity.this, "请稍等", "正在加载数据...", true);
		loadData.start();
	}
	
	/**
	 * Runs on loadData's thread and returns an empty list on any request failure. The "04" and
	 * "01" strings, set when the request throws or the status is not 200, are not JSON arrays. If
	 * one element lacks "ZYMC" or "ZYDM", the rows parsed before it are still returned.
	 */
	private ArrayList<HashMap<String, String>> getData(){
		ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String,String>>();
		
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("search_school_code", search_school_code));
		pairs.add(new BasicNameValuePair("search_subject", search_subject));
		pairs.add(new BasicNameValuePair("search_level", search_level));
		pairs.add(new BasicNameValuePair("search_high_point", search_high_point));
		pairs.add(new BasicNameValuePair("search_low_point", search_low_point));

		HttpPost httpRequest = new HttpPost(postUrl);
		HttpResponse httpResponse;

		String strResult = "04";

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

			httpResponse = client.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());

			} else {
				strResult = "01";
			}
		} catch (Exception e) {

		} finally {
			// Shuts down this per-call client's connection manager after both success and failure.
			client.getConnectionManager().shutdown();
		}
		
		try {
			JSONArray jsonArray = new JSONArray(strResult);

			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, String> tempHashMap = new HashMap<String, String>();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// 专业名称
				tempHashMap.put("zymc", jsonObject.getString("ZYMC").trim());
				// 专业代码
				tempHashMap.put("zydm", jsonObject.getString("ZYDM").trim());
				arrayList.add(tempHashMap);
			}
			return arrayList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return arrayList;
	}
	
	public void goBackClick(View v) {
		finish();
	}
	
	/**
	 * Sends only the tapped row's "zydm". The school code and the filters are not forwarded.
	 */
	public class onLVclick implements AdapterView.OnItemClickListener {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

			Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(pos);
			String scode = item.get("zydm");
			
			Intent i = new Intent();
			i.setClass(YxZyListActivity.this, ZyInfoActivity.class);
			i.putExtra("zydm", scode);
			startActivity(i);
		}
	
	}
}
