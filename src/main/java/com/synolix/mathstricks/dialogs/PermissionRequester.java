/*
 * Wraps Android runtime permission requests. request stores the activity, request code and
 * callback, then either reports a grant straight away or asks the system only for the permissions
 * still missing. handleResult reads that stored state, so it must be called after request. It is
 * fed the activity's permission result and turns it into exactly one of three callbacks.
 */
package com.synolix.mathstricks.dialogs;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {

	private Activity activity;
	private PermissionCallback callback;
	private int requestCode;

	/**
	 * If every permission is already held, the callback hears of a grant at once and no system
	 * prompt appears.
	 */
	private void requestPermissions(String[] permissions, int requestCode) {
		permissions = filterUngranted(permissions);
		if (permissions.length == 0) {
			callback.onPermissionGranted();
			return;
		}
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	private boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	private boolean isPermissionGranted(String permission) {
		return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Keeps the order of the input; for example, {CAMERA, CONTACTS} with CAMERA already held gives
	 * {CONTACTS}.
	 */
	private String[] filterUngranted(String[] permissions) {
		List<String> ungranted = new ArrayList<String>();
		for (String permission : permissions) {
			if (!isPermissionGranted(permission)) {
				ungranted.add(permission);
			}
		}
		return ungranted.toArray(new String[0]);
	}

	public void handleResult(int requestCode, String permissions[], int[] grantResults) {
		// Ignores results for other request codes and any result that arrives before request has
		// run.
		if (activity == null || requestCode != this.requestCode)
			return;
		if (grantResults.length > 0) {
			for (int i = 0, len = permissions.length; i < len; i++) {
				String permission = permissions[i];
				// A denied location permission does not count as a denial.
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED
						&& (!permission.equals("android.permission.ACCESS_COARSE_LOCATION")
						&& !permission.equals("android.permission.ACCESS_FINE_LOCATION"))) {
					// When no rationale may be shown after a denial, the system will not prompt
					// again, so this is reported as permanent.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
						callback.onPermissionPermanentlyDenied();
					else callback.onPermissionDenied();
					return;
				}
			}
			// Reached only when every permission outside the location pair was granted.
			callback.onPermissionGranted();
		} else {
			// An empty results array is reported as a plain denial.
			callback.onPermissionDenied();
		}

	}

	public void request(Activity activity, String[] permissions, int requestCode, PermissionCallback callback) {
		this.activity = activity;
		this.requestCode = requestCode;
		this.callback = callback;
		// Below API 23 permissions are granted at install time, so there is nothing to ask for.
		if (!isMarshmallowOrLater()) {
			this.callback.onPermissionGranted();
		} else {
			requestPermissions(permissions, requestCode);
		}
	}

	public interface PermissionCallback {
		void onPermissionGranted();

		void onPermissionDenied();

		void onPermissionPermanentlyDenied();
	}
}
