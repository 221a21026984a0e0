// Stand-in for the game backend (accounts, bindings, orders): an in-memory HTTP server on the port of BASE_URI in galvabex/config.json.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
	static class Account { String id, ppid, loginType, loginName, createTime; Map<String, String> thirds = new TreeMap<>(); }
	static class Order { String orderId, productId, payMoney, googleId; boolean paid; }

	static final List<Account> accounts = new ArrayList<>();
	static final Map<String, Order> orders = new LinkedHashMap<>();
	static final Map<String, String> PRODUCTS = Map.of("gem_100", "0.99", "gem_500", "4.99");
	static volatile boolean answering = true;
	static String lastOrder;
	static int seq;

	/** Starts the server once per JVM; a later sandbox's call takes the existing server over. */
	public static synchronized void start() {
		try {
			HttpServer s = (HttpServer) System.getProperties().get("host.Backend");
			if (s == null) {
				JSONObject cfg = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/galvabex/config.json")), StandardCharsets.UTF_8));
				s = HttpServer.create(new InetSocketAddress("localhost", new URI(cfg.getString("BASE_URI")).getPort()), 0);
				s.start();
				System.getProperties().put("host.Backend", s);
			} else s.removeContext("/");
			s.createContext("/", Backend::handle);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized void reset() { accounts.clear(); orders.clear(); lastOrder = null; answering = true; }
	public static synchronized void markPaid(String orderId) { orders.get(orderId).paid = true; }
	public static synchronized String lastOrderId() { return lastOrder; }
	public static void setAnswering(boolean on) { answering = on; }

	static void handle(HttpExchange x) throws java.io.IOException {
		byte[] out = new byte[0];
		int code = 503;
		if (answering) {
			JSONObject a;
			try {
				JSONObject req = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				a = answer(req.optString("method"), req.optJSONObject("params") == null ? new JSONObject() : req.optJSONObject("params"));
			} catch (Exception e) {
				a = error(e.toString());
			}
			out = a.toString().getBytes(StandardCharsets.UTF_8);
			code = 200;
		}
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = x.getResponseBody()) { os.write(out); }
	}

	static JSONObject error(String info) {
		return new JSONObject(Map.of("errorCode", "1", "errorInfo", info));
	}

	static synchronized JSONObject answer(String method, JSONObject p) throws Exception {
		switch (method) {
		case "GetGameConfigBySName":
			if (!"epicknight".equals(p.optString("gName"))) return error("Unknown game");
			JSONObject c = new JSONObject().put("CONFIG_SOURCE", "remote").put("APP_CURRENCIES", new JSONArray().put("CNY").put("USD"))
					.put("FACEBOOK_APP_ID", "1000462856638000").put("FACEBOOK_APP_LINK", "https://apps.example.com/epicknight")
					.put("APP_CDN_PATH", "https://cdn.example.com/epicknight/");
			for (String k : new String[] {"FACEBOOK_LOGIN_ENABLED", "FACEBOOK_SHARE_ENABLED", "GOOGLE_LOGIN_ENABLED", "GOOGLE_PLAY_GAME_ENABLED", "GOOGLE_PLAY_IAB_ENABLED"})
				c.put(k, true);
			return c;
		case "startGameJson": {
			String type = p.optString("userloginType"), third = p.optString("userId");
			boolean byThird = (type.equals("3") || type.equals("4")) && !third.isEmpty();
			Account acc = null;
			for (Account a : accounts)
				if (acc == null && (byThird ? third.equals(a.thirds.get(type))
						: a.loginType.equals(p.optString("login_type")) && a.loginName.equals(p.optString("login_name"))))
					acc = a;
			boolean created = acc == null;
			if (created) {
				acc = new Account();
				seq++;
				acc.id = String.valueOf(seq);
				acc.ppid = "P" + (100000 + seq);
				acc.loginType = p.optString("login_type");
				acc.loginName = p.optString("login_name");
				acc.createTime = String.valueOf(System.currentTimeMillis() / 1000);
				if (byThird) acc.thirds.put(type, third);
				accounts.add(acc);
			}
			return new JSONObject().put("id", acc.id).put("ppid", acc.ppid).put("loginType", byThird ? type : acc.loginType)
					.put("thirdId", byThird ? third : acc.loginName).put("createTime", acc.createTime).put("isNewUser", created);
		}
		case "findBindingAccount":
		case "bindingAccount": {
			Account acc = null;
			for (Account a : accounts) if (a.ppid.equals(p.optString("ppid"))) acc = a;
			if (acc == null) return error("Unknown player");
			if (method.equals("bindingAccount")) {
				String type = p.optString("type"), third = p.optString("login_name");
				for (Account a : accounts)
					if (a != acc && third.equals(a.thirds.get(type))) return error("This account is already linked to another player.");
				acc.thirds.put(type, third);
			}
			JSONArray types = new JSONArray().put(Integer.parseInt(acc.loginType));
			for (String t : acc.thirds.keySet()) if (!t.equals(acc.loginType)) types.put(Integer.parseInt(t));
			return new JSONObject().put("ppid", acc.ppid).put("loginTypes", types);
		}
		case "GetPayProductConfig": {
			String product = p.optString("productId");
			if (!PRODUCTS.containsKey(product)) return error("Unknown product " + product);
			return json(order(product, null), 0);
		}
		case "inGooglePurchaseJson": {
			String gid = new JSONObject(p.optString("signedData")).optString("orderId");
			for (Order o : orders.values())
				if (gid.equals(o.googleId)) return json(o, 1).put("errorCode", "-505").put("errorInfo", "Order exists");
			Order o = order(p.optString("productId"), gid);
			o.paid = true;
			return json(o, 1);
		}
		case "GetPayMain": {
			Order o = orders.get(p.optString("payid"));
			return o == null ? error("Unknown order") : json(o, o.paid ? 5 : 0);
		}
		default:
			return error("Unknown method " + method);
		}
	}

	static Order order(String product, String googleId) {
		Order o = new Order();
		o.orderId = "ORD" + (1000 + ++seq);
		o.productId = product;
		o.payMoney = PRODUCTS.getOrDefault(product, "0");
		o.googleId = googleId;
		orders.put(lastOrder = o.orderId, o);
		return o;
	}

	static JSONObject json(Order o, int status) throws Exception {
		return new JSONObject().put("orderId", o.orderId).put("productId", o.productId).put("payMoney", o.payMoney).put("status", status);
	}
}
