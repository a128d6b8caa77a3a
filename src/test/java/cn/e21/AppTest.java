/*
 * Drives the app end to end under Robolectric against a separate server process started from
 * stubs/E21Server.java. The app's worker threads make real HTTP posts to that process, but their
 * answers reach the UI only when the test idles the main looper, which waitFor does in a loop.
 * Pages live in MainActivity's LocalActivityManager, so page() and assertBodyShows look there, and
 * msWhileServerStalls freezes the server with signals to show that a screen doesn't wait on it.
 */
package cn.e21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the app does, run from MainActivity or from the intent that opens a page, against the
 * server stand-in in stubs/, which the first test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * One server process for the whole run, started by whichever test comes first and ended by the
	 * shutdown hook.
	 */
	private static Process server;
	private Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		URI url = URI.create(app.getString(R.string.postUrl));
		if (server == null) {
			// Runs the single-file source program with this JVM's java; it reads its data and port
			// by paths relative to the working directory, so the tests must run from the project
			// root.
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/E21Server.java")
					.inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		}
		// Polls the port from postUrl up to 300 times, 100 ms apart, about 30 s; if it never
		// opens, the loop ends quietly and the test fails on its own assertions.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket(url.getHost(), url.getPort())) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	/** Lets worker threads answer and the main looper handle their messages. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 250 rounds of 20 ms, about 5 s; each round idles the main looper so that
		// messages sent by worker threads are handled. A timeout returns quietly and leaves the
		// report to the next assertion.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void signalServer(String signal) {
		try {
			// Uses the system kill command: STOP freezes the process, so requests to it wait
			// instead of failing, and CONT resumes it.
			new ProcessBuilder("kill", "-" + signal, String.valueOf(server.pid())).inheritIO().start().waitFor();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs action while the stand-in answers nothing for 5 s, and returns how many ms it took. */
	private static long msWhileServerStalls(Runnable action) {
		signalServer("STOP");
		Timer resume = new Timer(true);
		// Resumes the server after 5 s even if action blocks on it, so a measured time under 4000
		// ms shows that the action didn't wait for an answer.
		resume.schedule(new TimerTask() {
			@Override
			public void run() {
				signalServer("CONT");
			}
		}, 5000);
		long start = System.nanoTime();
		action.run();
		long ms = (System.nanoTime() - start) / 1000000;
		// Resumes at once after action and cancels the timer, so later tests find the server
		// running.
		resume.cancel();
		signalServer("CONT");
		return ms;
	}

	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Intent nextStarted() throws InterruptedException {
		// peek doesn't consume the recorded start; get then removes it, so the next call sees the
		// following one.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** The page that the body shows; its views lie in its own window's root namespace. */
	private static Activity page(MainActivity main) {
		return main.getLocalActivityManager().getCurrentActivity();
	}

	private static void assertBodyShows(MainActivity main, Class<? extends Activity> pageClass) {
		ViewGroup body = main.findViewById(R.id.sliding_body);
		// Exactly one child, so switching pages replaces the old window instead of stacking it.
		assertEquals(1, body.getChildCount());
		assertSame(page(main).getWindow().getDecorView(), body.getChildAt(0));
		assertSame(pageClass, page(main).getClass());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the admission page from the menu and queries with the given 报名号 and 出生日期. */
	private static MainActivity queryAdmission(String bmh, String csny) {
		MainActivity main = launch();
		main.findViewById(R.id.btn_lqcxBtn).performClick();
		((EditText) page(main).findViewById(R.id.tx_bmh)).setText(bmh);
		((EditText) page(main).findViewById(R.id.tx_csny)).setText(csny);
		// Each call builds a fresh MainActivity and returns without waiting for the answer;
		// callers wait for it themselves.
		page(main).findViewById(R.id.lqcxBtn).performClick();
		return main;
	}

	// A slow server doesn't hold up the launch, and the version check's other answers show no dialog.
	@Test
	public void launchShowsWelcomePageAndMarksInstall() throws Exception {
		MainActivity[] main = new MainActivity[1];
		assertTrue(msWhileServerStalls(() -> main[0] = launch()) < 4000);
		assertBodyShows(main[0], WelcomeActivity.class);
		assertEquals("1", main[0].getSharedPreferences("data", Context.MODE_PRIVATE).getString("install", null));
		// The server runs again by now; one second lets the pending version check get its answer,
		// which is "00" because the server's lowest version defaults to the app's own, and the
		// idle delivers it without a dialog.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineLaunchToastsAndPagesShowOfflinePage() {
		// A null active network is how the shadow ConnectivityManager reports being offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity main = launch();
		assertEquals("网络不可访问!", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.btn_zbdyBtn).performClick();
		assertEquals("file:///android_asset/404.html", shadowOf((WebView) page(main).findViewById(R.id.webUrl)).getLastLoadedUrl());
	}

	@Test
	public void tooOldVersionOffersTheDownload() throws Exception {
		// Sets the app's reported versionName to 0.9 for the version check; the server answers
		// "10" when that is below its lowest accepted version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("cn.e21").versionName = "0.9";
		launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本太低，无法查询，马上更新版本？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(app.getString(R.string.version_url), view.getDataString());
	}

	@Test
	public void slidingMenuOpensHidesAndFollowsADrag() {
		MainActivity main = launch();
		SlidingMenuView menu = main.findViewById(R.id.sliding_menu_view);
		assertEquals(1, menu.getCurrentScreen());
		// Clicking the welcome page toggles the menu: open to screen 0, then back to screen 1.
		page(main).findViewById(R.id.welcomeLL).performClick();
		assertEquals(0, menu.getCurrentScreen());
		page(main).findViewById(R.id.welcomeLL).performClick();
		assertEquals(1, menu.getCurrentScreen());
		main.findViewById(R.id.btn_lqcxBtn).performClick();
		page(main).findViewById(R.id.menuBtn).performClick();
		assertEquals(0, menu.getCurrentScreen());
		main.findViewById(R.id.btn_hideBtn).performClick();
		assertEquals(1, menu.getCurrentScreen());

		int w = menu.getWidth();
		// Sets scrollX to the body's offset directly, without waiting for the snap animations
		// above.
		menu.scrollTo(w, 0);
		long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		// This move passes the touch slop, so onInterceptTouchEvent takes the gesture; the move
		// itself isn't applied, and mLastMotionX stays at the DOWN's 10.
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + w / 4, 300, 0));
		// Scrolls from that anchor: scrollX = w + (10 - (10 + 3w/4)) = w/4, e.g. 480 - 360 = 120
		// for w 480.
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + w * 3 / 4, 300, 0));
		assertEquals(w - w * 3 / 4, menu.getScrollX());
		// Release rounds (w/4 + w/2)/w down to 0, so the menu snaps open.
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + w * 3 / 4, 300, 0));
		assertEquals(0, menu.getCurrentScreen());
	}

	@Test
	public void admissionQueryShowsTheResultAndKeepsTheForm() throws Exception {
		queryAdmission("14420101110001", "960315");
		Intent result = nextStarted();
		// The result page gets its data only through the started intent, so it is built from that
		// intent here.
		LqjgResultActivity show = Robolectric.buildActivity(LqjgResultActivity.class, result).setup().get();
		assertEquals("张明", text(show, R.id.tv_xm));
		assertEquals("武汉大学", text(show, R.id.tv_yxmc));
		assertEquals(View.GONE, show.findViewById(R.id.lay_tdyy).getVisibility());
		show.goBackClick(null);
		assertTrue(show.isFinishing());

		// A new MainActivity must refill the last 报名号 and 出生日期, so the form values outlive the
		// activity that took them.
		MainActivity again = launch();
		again.findViewById(R.id.btn_lqcxBtn).performClick();
		assertEquals("14420101110001", text(page(again), R.id.tx_bmh));
		assertEquals("960315", text(page(again), R.id.tx_csny));
		assertEquals(app.getString(R.string.mainLinkUrl), shadowOf((WebView) page(again).findViewById(R.id.mainWeb)).getLastLoadedUrl());
	}

	@Test
	public void rejectedCandidateShowsTheReasonAndATamperedAnswerIsRefused() throws Exception {
		queryAdmission("14420101110002", "960721");
		Intent result = nextStarted();
		LqjgResultActivity show = Robolectric.buildActivity(LqjgResultActivity.class, result).setup().get();
		assertEquals(View.VISIBLE, show.findViewById(R.id.lay_tdyy).getVisibility());
		assertEquals("专业不服从调剂", text(show, R.id.tv_tdyymc));

		// Reuses the good intent with only keyString changed, so the refusal comes from that extra
		// alone.
		result.putExtra("keyString", "0");
		LqjgResultActivity tampered = Robolectric.buildActivity(LqjgResultActivity.class, result).setup().get();
		assertEquals("数据非安全访问！", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(tampered, R.id.tv_xm));
	}

	@Test
	public void admissionFormChecksPostNothing() {
		// Each case fails a local check: 13 digits instead of 14, or a 5-digit date instead of 6.
		String[][] cases = { { "", "960315", "报名号不能为空" }, { "1442010111000", "960315", "报名号错误" },
				{ "14420101110001", "", "出生日期不能为空" }, { "14420101110001", "96031", "出生日期格式不对" } };
		for (String[] c : cases) {
			queryAdmission(c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// No progress dialog means that none of the cases reached the network.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void serverCodesToast() throws Exception {
		// A well-formed pair that the server's data is expected not to hold, so lqcx answers "05".
		MainActivity main = queryAdmission("14420101110009", "960315");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("录取状态数据暂未公布，请稍后查询!", ShadowToast.getTextOfLatestToast());

		// The remaining codes go straight into the page's handler on the main thread, skipping the
		// network.
		LqjgActivity lqjg = (LqjgActivity) page(main);
		String[][] codes = { { "01", "查询失败!" }, { "02", "服务器数据维护中!" }, { "03", "参数错误!" },
				{ "04", "网络访问错误!" } };
		for (String[] c : codes) {
			Message msg = lqjg.handler.obtainMessage(1);
			msg.getData().putString("result", c[0]);
			lqjg.handler.handleMessage(msg);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void webPageLoadsTheAnswerUrl() {
		MainActivity main = launch();
		main.findViewById(R.id.btn_zbdyBtn).performClick();
		assertBodyShows(main, WebUrlActivity.class);
		assertEquals(app.getString(R.string.zbdy_url), shadowOf((WebView) page(main).findViewById(R.id.webUrl)).getLastLoadedUrl());
	}

	@Test
	public void scoreAnalysisShowsTheAnswerAndOpensTheSchoolList() throws Exception {
		MainActivity main = launch();
		((ViewGroup) main.findViewById(R.id.left_sliding_tab)).getChildAt(3).performClick();
		((EditText) page(main).findViewById(R.id.tx_gkfs)).setText("580");
		((Spinner) page(main).findViewById(R.id.sp_wlk)).setSelection(1);
		((Spinner) page(main).findViewById(R.id.sp_yxssd)).setSelection(3);
		// Child 3 of the left tab opened the analysis page; selections 1 and 3 are 理科 and 湖北 in
		// the arrays ZyfxActivity sets, so the post sends gkfs 580, wlk 理科 and yxssd 湖北.
		page(main).findViewById(R.id.zyfxBtn).performClick();
		// The result block turns visible only once showResult parses an answer.
		waitFor(() -> page(main).findViewById(R.id.zyfx_rs_layout).getVisibility() == View.VISIBLE);
		assertTrue(text(page(main), R.id.zyfxjg).contains("理科一本线"));

		page(main).findViewById(R.id.zyfx_xlist_Btn).performClick();
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(YxListActivity.class.getName(), list.getComponent().getClassName());
		// The list intent carries the whole answer, including the area sent in the form.
		assertTrue(list.getStringExtra("resultJson").contains("\"s_s_area\":\"湖北\""));
	}

	@Test
	public void scoreAnalysisRefusesAnEmptyOrBadScore() throws Exception {
		MainActivity main = launch();
		((ViewGroup) main.findViewById(R.id.left_sliding_tab)).getChildAt(3).performClick();
		page(main).findViewById(R.id.zyfxBtn).performClick();
		assertEquals("高考分数不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		((EditText) page(main).findViewById(R.id.tx_gkfs)).setText("abc");
		// "abc" passes the local empty check and is posted; the server can't parse it as a number
		// and answers "03".
		page(main).findViewById(R.id.zyfxBtn).performClick();
		// Waits for that exact text, since the empty-score toast stays the latest until the answer
		// arrives.
		waitFor(() -> "参数错误!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("参数错误!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, page(main).findViewById(R.id.zyfx_rs_layout).getVisibility());
	}

	// A slow server doesn't hold up the list.
	@Test
	public void schoolListPagesUntilAShortPage() throws Exception {
		// Hands YxListActivity an answer shaped like the one /zyfx returns, with a 550 to 590
		// window.
		Intent intent = new Intent(app, YxListActivity.class).putExtra("resultJson",
				"{\"s_s_area\":\"湖北\",\"search_subject\":\"理科\",\"search_level\":\"一本\","
						+ "\"search_high_point\":\"590\",\"search_low_point\":\"550\"}");
		YxListActivity[] list = new YxListActivity[1];
		// 4000 ms is below the 5 s freeze, so setup() can't have waited for the first page's
		// answer.
		assertTrue(msWhileServerStalls(() -> list[0] = Robolectric.buildActivity(YxListActivity.class, intent).setup().get()) < 4000);
		ListView lv = list[0].findViewById(R.id.listView);
		// 11 entries: a full first page of 10 schools plus the load footer, which
		// HeaderViewListAdapter puts at position 10.
		waitFor(() -> lv.getCount() == 11);
		assertEquals(11, lv.getCount());

		View footer = ((HeaderViewListAdapter) lv.getAdapter()).getView(10, null, lv);
		footer.findViewById(R.id.bt_load).performClick();
		// idleFor also runs messages delayed by up to 2 s, not only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// 12 entries: the second page brought one school, fewer than 10, so loading stops with the
		// toast below.
		waitFor(() -> lv.getCount() == 12);
		assertEquals(12, lv.getCount());
		assertEquals("数据全部加载完成，没有更多数据！", ShadowToast.getTextOfLatestToast());

		shadowOf(lv).performItemClick(0);
		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(YxInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("10486", info.getStringExtra("yxdm"));
	}

	@Test
	public void schoolDetailsFillEveryField() throws Exception {
		Intent intent = new Intent(app, YxInfoActivity.class).putExtra("yxdm", "10486").putExtra("search_subject", "理科");
		YxInfoActivity info = Robolectric.buildActivity(YxInfoActivity.class, intent).setup().get();
		// The phone field is filled from the answer, so waiting on it waits for the fetch.
		waitFor(() -> !text(info, R.id.xxzxdhTv).isEmpty());
		assertEquals("武汉大学", text(info, R.id.xxmcTv));
		assertEquals("027-68754229", text(info, R.id.xxzxdhTv));

		info.findViewById(R.id.yxzyBtn).performClick();
		Intent majors = shadowOf(app).getNextStartedActivity();
		assertEquals(YxZyListActivity.class.getName(), majors.getComponent().getClassName());
		assertEquals("10486", majors.getStringExtra("search_school_code"));
	}

	@Test
	public void unknownSchoolOrMajorToasts() throws Exception {
		// Code "0" is expected to match no school row, so yxinfo gives null and the server answers
		// 404.
		Robolectric.buildActivity(YxInfoActivity.class, new Intent().putExtra("yxdm", "0")).setup();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("查询失财!", ShadowToast.getTextOfLatestToast());

		// The same holds for major "0": ZyfxActivity.post turns the 404 into "01", which
		// ZyInfoActivity toasts.
		Robolectric.buildActivity(ZyInfoActivity.class, new Intent().putExtra("zydm", "0")).setup();
		// Waits for the exact text, since the school toast is still the latest.
		waitFor(() -> "查询失败!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("查询失败!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void schoolMajorsListAndOpenOne() throws Exception {
		Intent intent = new Intent(app, YxZyListActivity.class).putExtra("search_school_code", "10486")
				.putExtra("search_subject", "理科");
		YxZyListActivity majors = Robolectric.buildActivity(YxZyListActivity.class, intent).setup().get();
		ListView lv = majors.findViewById(R.id.listView);
		// The adapter is set only once the answer is handled.
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(2, lv.getCount());

		shadowOf(lv).performItemClick(0);
		Intent major = shadowOf(app).getNextStartedActivity();
		assertEquals(ZyInfoActivity.class.getName(), major.getComponent().getClassName());
		assertEquals("080901", major.getStringExtra("zydm"));
	}

	@Test
	public void majorDetailsShowTheText() throws Exception {
		ZyInfoActivity info = Robolectric.buildActivity(ZyInfoActivity.class, new Intent().putExtra("zydm", "080901"))
				.setup().get();
		waitFor(() -> !text(info, R.id.zyinfo).isEmpty());
		// The server answers the major's name, a newline and its text, and ZyInfoActivity shows
		// that body as it is.
		assertTrue(text(info, R.id.zyinfo).startsWith("计算机科学与技术"));
	}

	@Test
	public void optionsMenuShowsHelpAboutAndExitDeletesWebViewData() throws Exception {
		MainActivity main = launch();
		SlidingMenuView menu = main.findViewById(R.id.sliding_menu_view);
		// Menu item ids 2, 3 and 4 open help, about and the exit dialog.
		shadowOf(main).clickMenuItem(2);
		assertBodyShows(main, HelpActivity.class);
		page(main).findViewById(R.id.menuBtn).performClick();
		assertEquals(0, menu.getCurrentScreen());
		shadowOf(main).clickMenuItem(3);
		assertBodyShows(main, AboutActivity.class);
		assertEquals(1, menu.getCurrentScreen());

		// Back returns true and asks for confirmation instead of closing.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("确定要退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		for (String db : new String[] { "WebView.db", "WebViewCache.db" }) {
			// Creates empty WebView.db and WebViewCache.db so that the exit has files to delete.
			main.getDatabasePath(db).getParentFile().mkdirs();
			main.getDatabasePath(db).createNewFile();
		}
		shadowOf(main).clickMenuItem(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Arrays.asList(main.databaseList()).contains("WebView.db"));
		assertFalse(Arrays.asList(main.databaseList()).contains("WebViewCache.db"));
		assertTrue(main.isFinishing());
	}
}
