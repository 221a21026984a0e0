/*
 * Sends each debug line to logcat and appends it, in UTF-8, to the file "log" under galvabex on
 * external storage. The writer is opened lazily and shared, and debug is synchronized so lines
 * from different threads do not interleave.
 */
package com.galvabex.android.sdk;

import android.util.Log;

import com.galvabex.android.sdk.android.AndroidHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class PassportLog {
	public static Writer logWriter;

	public static synchronized void debug(String tag, String msg) {
		Log.d(tag, msg);
		// a writer closed by FireflyService.onDestroy fails once and is reopened
		for (int i = 0; i < 2; i++) {
			try {
				if (logWriter == null) {
					File dir = new File(AndroidHelper.getExtraSDRoot() + "/galvabex");
					// The result of mkdirs is ignored. If the file still cannot be opened, both
					// tries fail and the line goes only to logcat.
					dir.mkdirs();
					logWriter = new OutputStreamWriter(new FileOutputStream(new File(dir, "log"), true), StandardCharsets.UTF_8);
				}
				logWriter.write(tag + ": " + msg + "\n");
				logWriter.flush();
				return;
			} catch (Exception e) {
				// Dropping the writer makes the second try reopen the file in append mode.
				logWriter = null;
			}
		}
	}
}
