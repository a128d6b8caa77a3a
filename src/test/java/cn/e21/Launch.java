/*
 * Builds MainActivity with setup(), which runs create, start, resume and visible, then prints the
 * class of the page that its LocalActivityManager holds as current.
 */
package cn.e21;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, the way Android launches MainActivity, and prints
 * which page its body shows. The test run leaves it out: run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("MainActivity started; its body shows "
				+ main.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName());
	}
}
