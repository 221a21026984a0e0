/*
 * Static device and UI helpers. One progress dialog is held at a time and replaced on each show.
 * Device identifiers, the signing key hash and the advertising ID are read in a way that mostly
 * returns "" instead of throwing. The advertising ID is written by a background thread that
 * init_gpsad_id starts, and getGoogleAdvertisingID reads it later.
 */
package com.galvabex.android.sdk.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;
import java.util.UUID;

public class AndroidHelper {
	static ProgressDialog progressDialog;
	static volatile String gpsadId;

	public static void showProgressDialog(Context context, String message) {
		// Dismissing first keeps at most one dialog referenced; otherwise the old one would stay
		// on screen with nothing able to close it.
		dismissProgressDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		// Not cancelable, so the back button cannot close it and only dismissProgressDialog does.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				// dismiss can throw if the dialog's window is already gone. The exception is
				// swallowed so the reference is still cleared.
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			progressDialog = null;
		}
	}

	public static boolean isProgressDialogShowing() {
		return progressDialog != null && progressDialog.isShowing();
	}

	public static void Toast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static boolean isLandscape(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isFullScreen(Activity activity) {
		// This tests the FLAG_FULLSCREEN bit in the window's current flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	public static String getImei(Context context) {
		return telephony(context, 0);
	}

	public static String getIMSI(Context context) {
		return telephony(context, 1);
	}

	public static String getSimOperator(Context context) {
		return telephony(context, 2);
	}

	// "" when there is no telephony or the app may not read it
	static String telephony(Context context, int what) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// what 0 reads the device ID, 1 the subscriber ID, and any other value the SIM
			// operator.
			String s = what == 0 ? tm.getDeviceId() : what == 1 ? tm.getSubscriberId() : tm.getSimOperator();
			return s == null ? "" : s;
		} catch (Throwable e) {
			return "";
		}
	}

	public static String getAndroidID(Context context) {
		try {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Synchronized so that two first-time callers cannot each create and save a different UUID.
	 */
	public static synchronized String getAndroidUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("galvabex_device", Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the UUID is on disk before it is returned. It stays
			// the same until the app's data is cleared.
			prefs.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	public static String getExtraSDRoot() {
		// PassportLog builds its log directory from this path.
		return Environment.getExternalStorageDirectory().getPath();
	}

	@SuppressWarnings("deprecation")
	public static String getKeyHash(Context context) {
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			// SHA digest of the first signing certificate, encoded in Base64 without line breaks.
			// Any failure, including an empty signature array, gives "".
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(signatures[0].toByteArray());
			return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	public static void init_gpsad_id(Context context) {
		// The application context is used so the thread does not keep an activity alive.
		final Context app = context.getApplicationContext();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// getAdvertisingIdInfo blocks, so it runs here off the caller's thread. On
					// failure gpsadId keeps its previous value.
					gpsadId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
				} catch (Exception e) {
				}
			}
		});
		// A daemon thread does not keep the process from exiting.
		t.setDaemon(true);
		t.start();
	}

	public static String getGoogleAdvertisingID(Context context) {
		// The volatile field is read once. The result is "" until the background fetch has
		// succeeded.
		String id = gpsadId;
		return id == null ? "" : id;
	}
}
