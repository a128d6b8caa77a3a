/*
 * Sets the help layout as its content when created and keeps no state of its own.
 */
package cn.e21;

import android.app.Activity;
import android.os.Bundle;

/**
 * 帮助, shown in the body from the options menu.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
