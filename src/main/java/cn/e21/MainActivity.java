/*
 * Hosts a two-screen sliding menu whose body area shows one child activity's window at a time,
 * started through ActivityGroup's local activity manager. Each page switch starts a child activity
 * by its class name, takes its decor view, replaces the body container's content with it and
 * slides back to the body screen. onCreate shows the welcome page, starts a background version
 * check when a network is connected, and saves an "install" flag in the "data" preferences. The
 * Back key and the exit menu item both open a confirm dialog that clears WebView cache files and
 * databases before finishing.
 */
package cn.e21;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CacheManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MainActivity extends ActivityGroup {

	/**
	 * Screen 0 is the screen that showLeftMenu reveals, and screen 1 is the screen that hideMenu
	 * returns to.
	 */
	SlidingMenuView slidingMenuView;
	/**
	 * Every page switch empties this body container before adding one decor view, so it holds at
	 * most one page.
	 */
	ViewGroup tabcontent;
	/**
	 * Each page with a menuBtn reassigns this field, so it keeps only the latest page's button.
	 */
	ImageButton ibt;
	private String postUrl;
	private PackageInfo pinfo;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// checkVersion posts to this URL, so it must be set before the check thread starts.
		postUrl = getString(R.string.check_version_url);
		slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
		tabcontent = (ViewGroup) slidingMenuView
				.findViewById(R.id.sliding_body);
		// Must come after the two lookups above, because showDefaultTab adds its view to
		// tabcontent.
		showDefaultTab();

		if (isNetworkAvailable(MainActivity.this)) {// 判断网络是否可用
			// The check runs on its own thread, so a slow server doesn't hold up the launch.
			new Thread() {
				@Override
				public void run() {
					try {
						// Network I/O has to stay off the main thread; IOExceptions are dropped,
						// so a failed check shows nothing to the user.
						checkVersion();// 判断版本是否最新
					} catch (IOException e) {

					}
				}
			}.start();
		} else {
			Toast.makeText(MainActivity.this, "网络不可访问!", Toast.LENGTH_SHORT).show();
		}
		// This runs on every launch, whatever the network state; commit writes the change
		// synchronously.
		SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("install", "1");
		editor.commit();
	}

	/**
	 * An active network that reports itself connected gives true; no active network (null) gives
	 * false.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		return false;
	}

	public void hideMenu(View view) {
		slidingMenuView.snapToScreen(1);
	}

	public void showLeftMenu(View view) {
		slidingMenuView.snapToScreen(0);
	}

	/**
	 * Posts the installed version name and acts only on a 200 reply whose body is exactly "10".
	 * Any other status leaves strResult empty, so no dialog appears. It runs on the background
	 * thread, so the dialog is posted to the UI thread.
	 */
	public void checkVersion() throws ClientProtocolException, IOException {
		String strResult = "";
		try {
			// Looks up this app's own package to read its versionName.
			pinfo = this.getPackageManager().getPackageInfo("cn.e21",
					PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		HttpPost httpRequest = new HttpPost(postUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("version", pinfo.versionName));
		// Sends a form body such as "version=1.2", UTF-8 encoded.
		httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
		// For any status other than 200 the response body is never read.
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			strResult = EntityUtils.toString(httpResponse.getEntity());
		}

		// Example: the reply "10" shows the update prompt, but "10\n" does not, because equals
		// needs an exact match.
		if (strResult.equals("10")) {
			// The dialog is shown on the main thread; by then the user may have left the app.
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						new AlertDialog.Builder(MainActivity.this)
								.setTitle("提示")
								.setMessage("版本太低，无法查询，马上更新版本？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												// Opens the update page from resources in whatever
												// app handles ACTION_VIEW for that URI.
												Uri uri = Uri.parse(getString(R.string.version_url));
										        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										        startActivity(intent);
											}
										}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
											@Override
											public void onClick(DialogInterface dialog, int which) {
									
											}
										}).show();
					}
				}
			});
		}
	}

	/**
	 * The child's class name serves as its id in the local activity manager, so every click uses
	 * the same id for this page.
	 */
	public void lqcxClick(View view) {
		Intent i = new Intent(this, LqjgActivity.class);

		View v = getLocalActivityManager()
				.startActivity(LqjgActivity.class.getName(), i).getDecorView();
		// The child layout must contain a menuBtn; otherwise ibt is null and the next line throws.
		ibt = (ImageButton) v.findViewById(R.id.menuBtn);
		ibt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				slidingMenuView.snapToScreen(0);
			}
		});

		tabcontent.removeAllViews();
		tabcontent.addView(v);

		// Slides to the body screen so the newly added page is visible.
		hideMenu(null);
	}
	
	public void webUrlClick(View view) {
		// Only btn_zbdyBtn maps to a URL; any other view id passes an empty "key" extra to
		// WebUrlActivity.
		String urlKey = "";
		switch(view.getId()) {
			case R.id.btn_zbdyBtn: urlKey = getString(R.string.zbdy_url);break;
		}
		Intent i = new Intent(this, WebUrlActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("key", urlKey);
		View v = getLocalActivityManager()
				.startActivity(WebUrlActivity.class.getName(), i).getDecorView();

		tabcontent.removeAllViews();
		tabcontent.addView(v);
		
		hideMenu(null);
	}

	public void zyfxClick(View view) {
		Intent i = new Intent(this, ZyfxActivity.class);
		View v = getLocalActivityManager()
				.startActivity(ZyfxActivity.class.getName(), i).getDecorView();
		ibt = (ImageButton) v.findViewById(R.id.menuBtn);
		ibt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				slidingMenuView.snapToScreen(0);
			}
		});

		tabcontent.removeAllViews();
		tabcontent.addView(v);
		
		hideMenu(null);
	}
	
	/**
	 * Called once from onCreate. A tap anywhere on the welcome layout toggles the menu: on screen
	 * 0 it calls hideMenu, on any other screen it opens the left menu.
	 */
	void showDefaultTab() {
		Intent i = new Intent(this, WelcomeActivity.class);
		View v = getLocalActivityManager()
				.startActivity(WelcomeActivity.class.getName(), i).getDecorView();
		
		LinearLayout mainLay = (LinearLayout)v.findViewById(R.id.welcomeLL);
		mainLay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (slidingMenuView.getCurrentScreen() == 0) {
					hideMenu(null);
				}
				else {
					slidingMenuView.snapToScreen(0);
				}
			}
		});
		
		tabcontent.removeAllViews();
		tabcontent.addView(v);
	}
	
	/**
	 * Only the positive button clears caches and finishes; the negative button just dismisses the
	 * dialog.
	 */
	public void appExit() {
		new AlertDialog.Builder(this).setTitle("提示")
		.setMessage("确定要退出吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
			        // 直接删除WebView缓存文件和数据库
			        File file = CacheManager.getCacheFileBaseDir();
			        // Deletes the directory's direct entries first, because File.delete removes a
			        // directory only when it is empty.
			        if(file != null && file.exists() && file.isDirectory()) {
			            for(File item : file.listFiles()) {
			                item.delete();
			            }
			            file.delete();
			        }
			        // Removes the WebView databases through the application context rather than
			        // the activity.
			        MainActivity.this.getApplicationContext().
			                          deleteDatabase("WebView.db");
			        MainActivity.this.getApplicationContext().
			                           deleteDatabase("WebViewCache.db");
				MainActivity.this.finish();
			}
		}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).show();
	}
	
	//重写退出事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed to the exit dialog; other keys return false, leaving them
		// unhandled here.
		if(keyCode==KeyEvent.KEYCODE_BACK){//捕捉返回键
			appExit();
			return true;
		}
		return false;
	}
	
	/**
	 * 菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2, 3 and 4 are matched in onOptionsItemSelected, so changing an id here means
		// changing it there too.
		menu.add(0, 2, 1, "帮助").setIcon(android.R.drawable.ic_menu_help);//系统帮助图标
		menu.add(0, 3, 2, "关于").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, 4, 3, "退出").setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Help and About repeat the click handlers' page-switch steps, including wiring menuBtn
		// back to the left menu.
		switch (item.getItemId()) {
		case 2:{
			Intent helpIntent = new Intent(this,HelpActivity.class);
			View v = getLocalActivityManager()
					.startActivity(HelpActivity.class.getName(), helpIntent).getDecorView();
			ibt = (ImageButton) v.findViewById(R.id.menuBtn);
			ibt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					slidingMenuView.snapToScreen(0);
				}
			});
			tabcontent.removeAllViews();
			tabcontent.addView(v);
			
			hideMenu(null);
			break;
		}
		case 3: {
			Intent aboutIntent = new Intent(this,AboutActivity.class);
			View v = getLocalActivityManager()
					.startActivity(AboutActivity.class.getName(), aboutIntent).getDecorView();
			ibt = (ImageButton) v.findViewById(R.id.menuBtn);
			ibt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					slidingMenuView.snapToScreen(0);
				}
			});
			tabcontent.removeAllViews();
			tabcontent.addView(v);
			
			hideMenu(null);
			break;
		}
		case 4: {
			appExit();
			break;
		}
		}
		// Returns false even for the items handled above.
		return false;
	}
}
