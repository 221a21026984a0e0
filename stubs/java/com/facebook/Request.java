// Stand-in for the Facebook SDK's Request: Graph calls answered from an in-memory graph seeded from the accounts file.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.facebook.model.GraphUser;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	final Session session;
	final String path;
	final Bundle params;
	final HttpMethod method;
	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		path = graphPath;
		params = parameters == null ? new Bundle() : new Bundle(parameters);
		method = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, "/me", null, HttpMethod.GET, r -> callback.onCompleted(user(r.getRawResponse()), r));
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		Bundle b = new Bundle();
		b.putString("message", message);
		return new Request(session, "/me/feed", b, HttpMethod.POST, callback);
	}

	/**
	 * The answer is built on the main looper itself, where the SDK sends the HTTP call from a
	 * background task and calls back on the UI thread.
	 */
	public void executeAsync() {
		post(() -> {
			Response r;
			try {
				r = new Response(answer(session, method + " " + path, params), null);
			} catch (FacebookException e) {
				// Errors arrive as a FacebookException, where the SDK's Response holds a
				// FacebookRequestError.
				r = new Response(null, e);
			} catch (JSONException e) {
				r = new Response(null, new FacebookException(e.getMessage()));
			}
			if (callback != null) callback.onCompleted(r);
		});
	}

	static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

	static GraphUser user(String json) {
		if (json == null) return null;
		try {
			JSONObject o = new JSONObject(json);
			return new GraphUser() {
				public String getId() { return o.optString("id"); }
				public String getName() { return o.optString("name"); }
				public String toString() { return json; }
			};
		} catch (JSONException e) {
			return null;
		}
	}

	// The in-memory graph: the device's user, friends, feed posts and app requests; seeded again when the accounts file changes.
	static Object seededFrom = Request.class;
	static JSONObject me;
	static JSONArray friends = new JSONArray();
	static final List<JSONObject> feed = new ArrayList<>(), requests = new ArrayList<>();
	static int ids = 6000;

	static synchronized JSONObject me() {
		String file = System.getProperty("stubs.accounts");
		if (Objects.equals(file, seededFrom)) return me;
		seededFrom = file;
		me = null;
		friends = new JSONArray();
		feed.clear();
		requests.clear();
		if (file == null) return null;
		try (FileInputStream in = new FileInputStream(file)) {
			JSONObject fb = new JSONObject(new String(in.readAllBytes(), "UTF-8")).optJSONObject("facebook");
			if (fb == null) return null;
			JSONObject user = new JSONObject().put("id", fb.getString("id")).put("name", fb.optString("name"));
			if (fb.has("friends")) friends = fb.getJSONArray("friends");
			JSONArray seed = fb.optJSONArray("apprequests");
			for (int i = 0; seed != null && i < seed.length(); i++) {
				JSONObject r = seed.getJSONObject(i);
				if (!r.has("to")) r.put("to", user);
				requests.add(r);
			}
			me = user;
		} catch (Exception e) {
			me = null;
		}
		return me;
	}

	static synchronized String answer(Session s, String op, Bundle p) throws JSONException {
		if (s == null || !s.isOpened()) throw new FacebookException("Session is not open: " + s);
		String uid = me().getString("id");
		JSONObject out = new JSONObject();
		switch (op) {
		case "GET /me":
			return me.toString();
		case "GET /me/friends":
			need(s, "user_friends");
			return out.put("data", friends).toString();
		case "POST /me/feed":
			need(s, "publish_actions"); // then posts as the feed dialog does
		case "POST dialog/feed": {
			String id = uid + "_" + (++ids);
			JSONObject post = new JSONObject().put("id", id).put("from", me);
			for (String k : p.keySet()) post.put(k, String.valueOf(p.get(k)));
			feed.add(post);
			return out.put(op.startsWith("POST dialog") ? "post_id" : "id", id).toString();
		}
		case "GET /me/apprequests": {
			JSONArray data = new JSONArray();
			for (JSONObject r : requests) if (uid.equals(r.getJSONObject("to").optString("id"))) data.put(r);
			return out.put("data", data).toString();
		}
		case "DELETE /":
			for (String id : p.getString("ids", "").split(",")) {
				String key = id.trim();
				if (!key.isEmpty()) out.put(key, requests.removeIf(r -> key.equals(r.optString("id"))));
			}
			return out.toString();
		case "POST dialog/apprequests": {
			String to = p.getString("to", "").trim();
			// The SDK's requests dialog would show a friend picker when no recipient is given;
			// with no picker here, an empty to cancels.
			if (to.isEmpty()) throw new FacebookOperationCanceledException("User canceled the dialog: nobody chosen");
			String request = String.valueOf(++ids);
			out.put("request", request);
			String[] tos = to.split(",");
			for (int i = 0; i < tos.length; i++) {
				String rid = tos[i].trim();
				requests.add(new JSONObject().put("id", request + "_" + rid).put("from", me).put("to", new JSONObject().put("id", rid))
						.put("message", p.getString("message", "")).put("data", p.getString("data", "")));
				out.put("to[" + i + "]", rid);
			}
			return out.toString();
		}
		}
		// Graph paths and methods not listed fail here, where the SDK would send them on to the
		// Graph API.
		throw new FacebookException("Unknown graph call: " + op);
	}

	static void need(Session s, String permission) {
		if (!s.getPermissions().contains(permission)) throw new FacebookException("Requires the " + permission + " permission");
	}
}
