// Stand-in for the device and the player: starts AppActivity under Robolectric and takes one call per line from standard input.
package host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.*;
import android.content.*;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.widget.ImageView;
import android.widget.TextView;
import com.galvabex.epicknight.AppActivity;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	static ActivityController<AppActivity> controller;
	// what report() has printed so far
	static int toasts, logs, dialogCount;
	static final Map<View, String> windows = new HashMap<>();
	static final Map<Dialog, String> dialogs = new HashMap<>();
	static final Map<Integer, String> notes = new HashMap<>();
	static String clip;
	static Object sender;

	@Test
	public void run() throws Exception {
		boot();
		report();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			if (line.isBlank()) continue;
			try {
				step(line.trim());
			} catch (Exception e) {
				out("error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
			}
			settle();
			report();
		}
		controller.pause().stop().destroy();
		settle();
		report();
	}

	static void out(String s) { System.out.println(s); }

	/** Fresh backend, Play Store and native calls; AppActivity set up and settled. */
	public static ActivityController<AppActivity> boot() {
		if (System.getProperty("stubs.accounts") == null) System.setProperty("stubs.accounts", "stubs/accounts.json");
		Backend.start();
		Backend.reset();
		PlayStore.bind();
		NativeLayer.calls.clear();
		toasts = logs = dialogCount = 0;
		windows.clear();
		dialogs.clear();
		notes.clear();
		clip = null;
		sender = null;
		return start();
	}

	static ActivityController<AppActivity> start() {
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		settle();
		return controller;
	}

	/** One input line, as the launcher takes it (no settle, no report). */
	public static void step(String line) throws Exception {
		List<String> w = new ArrayList<>();
		for (Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line); m.find();) w.add(m.group(1) != null ? m.group(1) : m.group(2));
		String cmd = w.remove(0), arg = w.size() == 1 ? w.get(0) : null;
		AppActivity a = controller.get();
		if (cmd.equals("tap") && arg != null) {
			View v = find(arg);
			if (v == null) out("no view " + arg);
			else if (!v.isEnabled()) out("disabled " + arg);
			else v.performClick();
		} else if (cmd.equals("back") && w.isEmpty()) {
			Dialog d = showingDialog();
			if (d == null) a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else {
				d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
		} else if (cmd.equals("result") && w.size() == 2) {
			// The activity result always arrives with a null data Intent. On a device the finished
			// activity can hand back an Intent through setResult, so any code that reads the
			// result data finds none here.
			a.onActivityResult(Integer.parseInt(w.get(0)), Integer.parseInt(w.get(1)), null);
		} else if (cmd.equals("wait") && arg != null) {
			// Time moves only on a wait line. The main looper idles for the given seconds, and
			// then due alarms are fired by hand. On a device, delayed posts and alarms fire by
			// themselves as the clock runs.
			shadowMainLooper().idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
			fireDueAlarms();
		} else if (cmd.equals("restart") && w.isEmpty()) {
			controller.pause().stop().destroy();
			settle();
			start();
		} else if (!call(AppActivity.class.getDeclaredMethods(), a, cmd, w) && !call(AppActivity.firefly.getClass().getMethods(), AppActivity.firefly, cmd, w)) {
			out("usage: <AppActivity or FireflyService method> [args] | tap <id> | back | result <request> <code> | wait <s> | restart | quit");
		}
	}

	static boolean call(Method[] methods, Object target, String name, List<String> args) throws Exception {
		for (Method m : methods) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.size()) continue;
			Object[] v = new Object[args.size()];
			try {
				for (int i = 0; i < v.length; i++) v[i] = value(m.getParameterTypes()[i], args.get(i));
			} catch (Exception e) {
				continue;
			}
			m.setAccessible(true);
			Object r = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, v);
			if (m.getReturnType() != void.class) out("-> " + r);
			return true;
		}
		return false;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object value(Class<?> t, String s) throws Exception {
		if (s.equals("null") && !t.isPrimitive()) return null;
		if (t == String.class) return s;
		if (t == int.class || t == Integer.class) return Integer.parseInt(s);
		if ((t == boolean.class || t == Boolean.class) && (s.equals("true") || s.equals("false"))) return Boolean.valueOf(s);
		if (t.isEnum()) return Enum.valueOf((Class) t, s);
		if (t == JSONObject.class) return new JSONObject(s);
		if (t != Bundle.class) throw new IllegalArgumentException(t.getName());
		JSONObject j = new JSONObject(s); // {"key":"value",...}
		Bundle b = new Bundle();
		for (Iterator<String> k = j.keys(); k.hasNext();) {
			String key = k.next();
			b.putString(key, j.getString(key));
		}
		return b;
	}

	static List<View> windowViews() {
		return ((ShadowWindowManagerImpl) Shadow.extract(controller.get().getWindowManager())).getViews();
	}

	/** The shown view with that id name, in the window manager's views or the showing dialog. */
	public static View find(String name) {
		Context c = controller.get();
		int id = c.getResources().getIdentifier(name, "id", c.getPackageName());
		if (id == 0) id = c.getResources().getIdentifier(name, "id", "android");
		List<View> roots = new ArrayList<>(windowViews());
		Dialog d = showingDialog();
		if (d != null) roots.add(d.getWindow().getDecorView());
		for (int i = roots.size() - 1; id != 0 && i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			if (v != null && v.isShown()) return v;
		}
		return null;
	}

	public static Dialog showingDialog() {
		List<Dialog> all = ShadowDialog.getShownDialogs();
		for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).isShowing()) return all.get(i);
		return null;
	}

	/**
	 * Robolectric's ShadowAlarmManager keeps alarms but does not fire them when the clock moves (its autoSchedule
	 * would time RTC alarms by elapsedRealtime), and manifest receivers are not registered: fire due ones here.
	 */
	static void fireDueAlarms() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm s : new ArrayList<>(shadowOf(am).getScheduledAlarms())) {
			long now = s.type == AlarmManager.RTC_WAKEUP || s.type == AlarmManager.RTC ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime();
			// An alarm set without a PendingIntent has a null operation and is skipped.
			// AlarmManager would call its listener at the trigger time.
			if (s.triggerAtTime > now || s.operation == null) continue;
			am.cancel(s.operation);
			Intent i = shadowOf(s.operation).getSavedIntent();
			// A component with no registered receiver is built through its no-argument
			// constructor, and its onReceive is called directly on this thread. On a device the
			// intent would instead be delivered through the broadcast system.
			if (i.getComponent() != null && !shadowOf(app).hasReceiverForIntent(i))
				((BroadcastReceiver) Class.forName(i.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, i);
			else s.operation.send();
		}
	}

	/** Runs the main looper and waits for background work until nothing happens for ~300 ms (at most ~15 s); delayed posts due within 10 s fire. */
	public static void settle() {
		long end = System.nanoTime() + 15_000_000_000L, quiet = System.nanoTime();
		while (System.nanoTime() < end) {
			if (!shadowMainLooper().isIdle()) {
				shadowMainLooper().idle();
				quiet = System.nanoTime();
			} else if (System.nanoTime() - quiet > 300_000_000L) {
				long next = shadowMainLooper().getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
				// settle returns while posts due more than 10 s ahead are still queued. An Android
				// looper would run them once their time comes. Here only a later settle that comes
				// within reach of them, or a wait, runs them.
				if (shadowMainLooper().getNextScheduledTaskTime().isZero() || next > 10_000) return;
				shadowMainLooper().idleFor(Duration.ofMillis(Math.max(0, next)));
				quiet = System.nanoTime();
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Prints what appeared since the last report (native calls print themselves). */
	public static void report() {
		Application app = RuntimeEnvironment.getApplication();
		List<android.widget.Toast> ts = shadowOf(app).getShownToasts();
		for (; toasts < ts.size(); toasts++) out("toast: " + ReflectionHelpers.getField(Shadow.extract(ts.get(toasts)), "text"));
		List<View> now = windowViews();
		for (View v : now)
			if (!windows.containsKey(v) && !v.getClass().getName().endsWith("DecorView")) {
				windows.put(v, describe(v));
				out("window+: " + windows.get(v));
			}
		windows.keySet().removeIf(v -> !now.contains(v) && print("window-: " + windows.get(v)));
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = 0; i < shown.size(); i++) {
			Dialog d = shown.get(i);
			String s = dialog(d), old = dialogs.get(d);
			boolean fresh = i >= dialogCount, on = d.isShowing();
			if ((fresh || on) && !s.equals(old)) out(s);
			if (!on && (fresh || old != null) && !(d instanceof ProgressDialog)) out("dialog closed");
			if (on) dialogs.put(d, s);
			else dialogs.remove(d);
		}
		dialogCount = shown.size();
		ShadowActivity sa = shadowOf(controller.get());
		ShadowActivity.IntentSenderRequest r = sa.getLastIntentSenderRequest();
		Intent viaSender = null;
		if (r != null && r != sender && r.intentSender instanceof RoboIntentSender) {
			sender = r;
			viaSender = shadowOf(((RoboIntentSender) r.intentSender).getPendingIntent()).getSavedIntent();
			started(viaSender, r.requestCode);
		}
		for (ShadowActivity.IntentForResult f; (f = sa.getNextStartedActivityForResult()) != null;) {
			if (viaSender != null && f.intent.filterEquals(viaSender)) viaSender = null; // the sender's own start
			else started(f.intent, f.requestCode);
		}
		Map<Integer, String> ns = new HashMap<>();
		for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			Bundle x = n.getNotification().extras;
			ns.put(n.getId(), x.getCharSequence(Notification.EXTRA_TITLE) + " | " + x.getCharSequence(Notification.EXTRA_TEXT));
		}
		ns.forEach((id, s) -> { if (!s.equals(notes.get(id))) out("notification " + id + ": " + s); });
		notes.keySet().forEach(id -> { if (!ns.containsKey(id)) out("notification " + id + " removed"); });
		notes.clear();
		notes.putAll(ns);
		ClipData c = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		String text = c == null || c.getItemCount() == 0 ? null : String.valueOf(c.getItemAt(0).getText());
		if (text != null && !text.equals(clip)) out("clip: " + text);
		clip = text;
		List<ShadowLog.LogItem> ls = ShadowLog.getLogs();
		for (logs = Math.min(logs, ls.size()); logs < ls.size(); logs++) {
			ShadowLog.LogItem l = ls.get(logs);
			if (l.tag.equals("AnalyticsManager") || l.tag.equals("MonetizationManager")) out(l.tag + ": " + l.msg);
		}
	}

	static boolean print(String s) {
		out(s);
		return true;
	}

	static void started(Intent i, int code) {
		out("started: " + (i.getAction() != null ? i.getAction() : i.getComponent()) + (i.getData() != null ? " " + i.getData() : "") + " request=" + code);
	}

	static String dialog(Dialog d) {
		if (d instanceof ProgressDialog) return "progress: " + shadowOf((ProgressDialog) d).getMessage();
		if (!(d instanceof AlertDialog)) return "dialog: " + describe(d.getWindow().getDecorView());
		ShadowAlertDialog s = shadowOf((AlertDialog) d);
		return "dialog: " + s.getTitle() + " | " + s.getMessage() + (((AlertDialog) d).getListView() == null || s.getItems() == null ? "" : " | items " + Arrays.toString(s.getItems()));
	}

	/** Texts of the visible views; clickable ones carry [id], disabled ones [id,off]. */
	static String describe(View v) {
		StringBuilder b = new StringBuilder();
		describe(v, b);
		return b.toString().trim();
	}

	static void describe(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = v.getId() > 0 && v.isClickable() ? v.getResources().getResourceEntryName(v.getId()) : null;
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
		if (!text.isEmpty() || id != null) b.append(' ').append(text).append(id == null ? "" : "[" + id + (v.isEnabled() ? "]" : ",off]"));
		else if (v instanceof ImageView) b.append(" image");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), b);
	}
}
