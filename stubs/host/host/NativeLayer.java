// Stand-in for the game's native (C++) layer: a Robolectric shadow of AppActivity that takes its native calls.
package host;

import com.galvabex.epicknight.AppActivity;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class NativeLayer extends ShadowActivity {
	public static final List<String> calls = new ArrayList<>();

	/**
	 * Logs each native call, as "native sendExit", to calls and stdout instead of running native
	 * code.
	 */
	static void call(String... parts) {
		String line = "native " + String.join(" ", parts);
		synchronized (calls) { calls.add(line); }
		System.out.println(line);
	}

	@Implementation
	protected static void sendAuth(String thirdId, String ppid, String loginType) { call("sendAuth", thirdId, ppid, loginType); }

	@Implementation
	protected static void sendLogout() { call("sendLogout"); }

	@Implementation
	protected static void sendBill(String bill) { call("sendBill", bill); }

	@Implementation
	protected static void sendExit() { call("sendExit"); }
}
