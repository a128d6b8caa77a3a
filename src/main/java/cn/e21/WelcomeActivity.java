/*
 * Sets the welcome layout as its content when created; the page has no behaviour of its own.
 */
package cn.e21;

import android.app.Activity;
import android.os.Bundle;

/**
 * 欢迎页, the page MainActivity shows in the body at launch.
 */
public class WelcomeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
	}
}
