/*
 * Robolectric swaps isSdkSandboxActivityIntent in for the framework's check, answering without the
 * package manager.
 */
package cn.e21;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A patch to the host, not app code: on SDK 35 LocalActivityManager.startActivity asks whether the
 * intent is an SDK sandbox activity, and Robolectric's package manager can't answer. No intent of
 * this app is one.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false, so LocalActivityManager starts every page intent as an ordinary activity.
		return false;
	}
}
