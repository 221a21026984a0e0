/*
 * Blocking helpers that POST a JSON body and return the response text, or read a whole file as
 * UTF-8.
 */
package com.galvabex.android.sdk.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Http {
	public static String http_post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			// Both waits stop after 10 s, so a stalled server ends in an exception rather than a
			// hung thread.
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int code = c.getResponseCode();
			// Any status outside 2xx throws before the body is read, e.g. 404 / 100 = 4.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			// Runs after success and after every throw.
			c.disconnect();
		}
	}

	public static String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
