/*
 * Shows a paged list of school names for one search. The filters arrive as a JSON string in the
 * "resultJson" extra and become form pairs. loadUrlData POSTs them with a gopage number on a
 * background thread, then appends the returned rows to list on the main thread through handler.
 * More pages are requested either by the footer button or by the scroll listener when the footer
 * is the last visible row; both post loadUrlData after 2000 ms. gopage, list and the footer's
 * presence carry the paging state between loads. Tapping a row opens YxInfoActivity with that
 * school's code and the filters.
 */
package cn.e21;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YxListActivity extends Activity implements AbsListView.OnScrollListener {

	private String postUrl;
	private Button bt;
	private ProgressBar pg;
	/**
	 * Number of the next page to request. It starts at 1 and advances only after a response parses
	 * as a JSON array.
	 */
	private int gopage = 1;

	private ListView lv;// 显示列表的控件
	/**
	 * Set by onScroll and read by onScrollStateChanged. It counts the footer view as a row.
	 */
	private int lastVisibleIndex;// 最后可见条目的索引
	private SimpleAdapter mSimpleAdapter;// 适配器
	private Handler handler;// 用于加载更多数据按钮的事件处理
	private View moreView;// 获取加载按钮

	private String resultJson;
	private String search_subject;
	private String search_level;
	private String search_high_point;
	private String search_low_point;
	
	/**
	 * Backing data of mSimpleAdapter, appended to page by page and never cleared.
	 */
	private ArrayList<HashMap<String, String>> list;
	List<BasicNameValuePair> pairs; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zyfx_yxlist);

		Intent i = getIntent();
		resultJson = i.getStringExtra("resultJson");
		postUrl = getString(R.string.zyfx_yxlist_url);
		pairs = new ArrayList<BasicNameValuePair>();
		// search_* fields are set before "s_s_area" is read, and no pair is added before it is, so
		// one missing key leaves no filter pairs, and the exception is swallowed.
		try {
		JSONObject json = new JSONObject(resultJson);
		
		search_subject = json.getString("search_subject");
		search_level = json.getString("search_level");
		search_high_point = json.getString("search_high_point");
		search_low_point = json.getString("search_low_point");
		
		pairs.add(new BasicNameValuePair("s_s_area",json.getString("s_s_area")));
		pairs.add(new BasicNameValuePair("search_subject",search_subject));
		pairs.add(new BasicNameValuePair("search_level",search_level));
		pairs.add(new BasicNameValuePair("search_high_point",search_high_point));
		pairs.add(new BasicNameValuePair("search_low_point",search_low_point));
		
		}catch (Exception e) {
		}
		
		lv = (ListView) findViewById(R.id.listView);
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		bt = (Button) moreView.findViewById(R.id.bt_load);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);

		list = new ArrayList<HashMap<String, String>>();
		handler = new Handler();

		// Posted with no delay instead of being called directly, so the first load starts after
		// onCreate has returned and the adapter, footer and button touched by its callback already
		// exist.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				loadUrlData();// 调用方法得到加载数据

			}
		}, 0);

		// Only "yxmc" is bound to a view; "yxdm" stays in each map for onLVclick.
		mSimpleAdapter = new SimpleAdapter(this, list,
				R.layout.list_yxlist_item, new String[] { "yxmc" },
				new int[] { R.id.yxmc });

		// 加载底部视图，添加到底部
		lv.addFooterView(moreView);
		lv.setAdapter(mSimpleAdapter);
		lv.setOnScrollListener(this);
		lv.setOnItemClickListener(new onLVclick());

		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pg.setVisibility(View.VISIBLE);// 设置进度滚动条可以见
				bt.setVisibility(View.GONE);// 设置按钮不可见

				// The button stays hidden for the 2000 ms wait and the load so it cannot queue another load.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						loadUrlData();
					}
				}, 2000);
			}

		});
	}

	private void loadUrlData() {
		// pairs keeps the filters alone, so each request names one page.
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(pairs);
		// For example, on the third load gopage is 3, so the body carries the filters plus
		// gopage=3.
		params.add(new BasicNameValuePair("gopage",String.valueOf(gopage)));
		final HttpPost httpRequest = new HttpPost(postUrl);
		
		// The request runs on its own thread, and the rows are added on the main thread.
		new Thread() {
			@Override
			public void run() {
				HttpResponse httpResponse;

				// Stays "04" if the request throws and becomes "01" on a non-200 status. Neither
				// is a JSON array, so both end in the JSONException branch below. That branch
				// leaves gopage unchanged and shows the button again, so the same page can be
				// requested again.
				String strResult = "04";

				try {
					httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

					httpResponse = new DefaultHttpClient().execute(httpRequest);

					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						strResult = EntityUtils.toString(httpResponse.getEntity());

					} else {
						strResult = "01";
					}
				} catch (Exception e) {

				}
				final String result = strResult;
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							JSONArray jsonArray = new JSONArray(result);

							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								map.put("yxmc", jsonObject.getString("YXMC").trim());
								map.put("yxdm", jsonObject.getString("YXDM").trim());
								list.add(map);
							}

							// list holds every row loaded so far, so while every page has been
							// full its size is exactly gopage * 10, and anything less means this
							// page was short. For example, pages of 10 and 7 rows give 17 < 20, so
							// the footer is removed. An empty first page gives 0 < 10.
							if (list.size() < (gopage * 10)) {

								// 如果不够十条，就把底部view移除mListView
								lv.removeFooterView(moreView);
								Toast.makeText(YxListActivity.this, "数据全部加载完成，没有更多数据！",
										Toast.LENGTH_SHORT).show();
							}
							// Advances even after the last, short page. Once the footer is gone,
							// neither the button nor the scroll check can ask for another page.
							gopage++;
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Runs whether or not parsing succeeded, bringing back the button that the
						// load hid. notifyDataSetChanged makes the ListView show the rows added
						// above.
						bt.setVisibility(View.VISIBLE);
						pg.setVisibility(View.GONE);
						mSimpleAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	public void goBackClick(View v) {
		finish();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 计算最后可见条目的索引
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

		if (totalItemCount < (gopage - 1) * 10) {
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Because the footer counts as a row, its position equals the adapter's row count. This
		// test therefore matches only when scrolling stops with the footer as the last visible
		// item. For example, with 10 rows the footer is at index 10 and getCount() is 10. After
		// the footer is removed, the last index is at most getCount() - 1, so the test stops
		// matching.
		if (scrollState == SCROLL_STATE_IDLE
				&& lastVisibleIndex == mSimpleAdapter.getCount()) {

			pg.setVisibility(View.VISIBLE);
			bt.setVisibility(View.GONE);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadUrlData();
				}
			}, 2000);
		}
	}

	/**
	 * Reads the tapped row's map back from the adapter. It sends the school code under both "yxdm"
	 * and "search_school_code", plus the filters parsed in onCreate; YxInfoActivity reads "yxdm".
	 */
	public class onLVclick implements AdapterView.OnItemClickListener {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

			Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(pos);
			String yxmc = item.get("yxmc");
			String yxdm = item.get("yxdm");

			Intent i = new Intent();
			i.setClass(YxListActivity.this, YxInfoActivity.class);
			i.putExtra("yxmc", yxmc);
			i.putExtra("search_school_code", yxdm);
			i.putExtra("search_subject", search_subject);
			i.putExtra("search_level", search_level);
			i.putExtra("search_high_point", search_high_point);
			i.putExtra("search_low_point", search_low_point);
			i.putExtra("yxdm", yxdm);
			startActivity(i);
		}

	}
}
