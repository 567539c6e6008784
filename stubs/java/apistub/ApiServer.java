// 替身：代替 App 的 REST 后台（账号、OAuth 令牌、短信验证码、线路、收藏、购买记录、邀请、上传令牌），
// 数据在内存中，由种子 JSON 文件装入；七牛云存储的替身见 QiniuStore。
// 运行：java -cp target/classes:<android-all jar> apistub.ApiServer 8080 stubs/seed.json [七牛端口，默认 8888]
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	/** 账号，按登录名（手机号）：id, login, password, realName, nickName, email, userPicture, invitationCode, regInvitationCode, createdAt */
	public final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
	public final List<JSONObject> routes = new CopyOnWriteArrayList<JSONObject>();
	/** 收藏：id, login, routeId, createdAt */
	public final List<JSONObject> favorites = new CopyOnWriteArrayList<JSONObject>();
	/** 计费系统记下的已付款订单：id, login, routeId[, payment, createdAt]；本程序只读不写 */
	public final List<JSONObject> purchases = new CopyOnWriteArrayList<JSONObject>();
	/** 按 IP 记录的邀请码 */
	public final Map<String, String> invitations = new ConcurrentHashMap<String, String>();
	/** 短信网关的收件箱：手机号 -> 最后发出的验证码 */
	public final Map<String, String> smsInbox = new ConcurrentHashMap<String, String>();
	public QiniuStore qiniu;

	private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
	private final Map<String, Object[]> tokens = new ConcurrentHashMap<String, Object[]>();
	private final AtomicInteger ids = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private static final List<String> MEDIA = Arrays.asList("mainPicture", "photoPath", "userPicture",
			"appUserPicture", "notificationImage", "notificationVoice");
	private static final Pattern ROUTE = Pattern.compile("api/user/trip_routes/(\\d+)(/album|/detail_items|/data)?");
	private static final Pattern FAVORITE = Pattern.compile("api/user/routes_favorite/(\\d+)");
	private JSONObject client;
	private HttpServer http;

	public static void main(String[] args) throws IOException, JSONException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int qiniuPort = args.length > 2 ? Integer.parseInt(args[2]) : 8888;
		ApiServer s = start(port, qiniuPort, new File(args.length > 1 ? args[1] : "stubs/seed.json"));
		System.out.println("API 替身: http://127.0.0.1:" + s.getPort() + "/  七牛替身端口: " + s.getQiniuPort());
	}

	public static ApiServer start(int port, int qiniuPort, File seed) throws IOException, JSONException {
		try (InputStream in = new FileInputStream(seed)) {
			return start(port, qiniuPort, in);
		}
	}

	/** port、qiniuPort 为 0 时各取一个空闲端口 */
	public static ApiServer start(int port, int qiniuPort, InputStream seed) throws IOException, JSONException {
		ApiServer s = new ApiServer();
		s.load(new JSONObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8)));
		s.qiniu.start(qiniuPort);
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public int getQiniuPort() {
		return qiniu.getPort();
	}

	public void stop() {
		http.stop(0);
		qiniu.stop();
	}

	/** 最后一次发往该手机的短信验证码（没发过为 null） */
	public String lastSmsCode(String phone) {
		return smsInbox.get(phone);
	}

	private void load(JSONObject seed) throws JSONException {
		client = seed.getJSONObject("client");
		for (JSONObject u : list(seed.optJSONArray("users")))
			users.put(u.getString("login"), u);
		for (JSONObject i : list(seed.optJSONArray("invitations")))
			invitations.put(i.getString("ip"), i.getString("invitationCode"));
		routes.addAll(list(seed.optJSONArray("routes")));
		favorites.addAll(list(seed.optJSONArray("favorites")));
		purchases.addAll(list(seed.optJSONArray("purchases")));
		List<JSONObject> all = new ArrayList<JSONObject>(users.values());
		all.addAll(favorites);
		all.addAll(purchases);
		for (JSONObject o : all)
			ids.set(Math.max(ids.get(), o.optInt("id")));
		qiniu = new QiniuStore(seed.getJSONObject("qiniu"), seed.optJSONObject("files"));
	}

	// ---------------------------------------------------------------- 请求分发

	static final class Fail extends RuntimeException {
		final int code;
		final String error;

		Fail(int code, String error, String message) {
			super(message);
			this.code = code;
			this.error = error;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/").replaceAll("^/|/$", "");
		int code = path.equals("api/register") ? 201 : 200;
		JSONObject out;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				q.putAll(params(new String(body, StandardCharsets.UTF_8)));
			out = dispatch(method, path, q, body, ex);
		} catch (Fail f) {
			code = f.code;
			out = obj("error", f.error, "message", f.getMessage());
		} catch (JSONException | RuntimeException e) {
			code = 400;
			out = obj("error", "bad_request", "message", "请求内容有误：" + e.getMessage());
		}
		System.out.println(method + " /" + path + " -> " + code);
		byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private JSONObject dispatch(String method, String path, Map<String, String> q, byte[] body, HttpExchange ex)
			throws JSONException {
		switch (method + " " + path) {
		case "POST oauth/token":
			return token(q, ex.getRequestHeaders().getFirst("Authorization"));
		case "GET api/sms/code/register":
			return sms("register", q.get("cellphone"));
		case "GET api/sms/code/password":
			return sms("password", q.get("cellphone"));
		case "POST api/register":
			return register(json(body));
		case "POST api/account/find_password":
			return findPassword(json(body));
		case "GET api/user/invitation_down":
			String code = invitations.get(q.getOrDefault("ip", ""));
			if (code == null)
				throw new Fail(404, "not_found", "该IP没有邀请码");
			return obj("content", obj("ip", q.get("ip"), "invitationCode", code));
		}
		JSONObject me = auth(ex.getRequestHeaders().getFirst("Authorization"));
		String login = me.getString("login");
		switch (method + " " + path) {
		case "GET api/account":
			return account(me);
		case "POST api/account":
			JSONObject b = json(body);
			for (String k : new String[] { "realName", "nickName", "email", "userPicture" })
				if (b.has(k))
					me.put(k, b.getString(k));
			return account(me);
		case "POST api/account/change_password":
			String pwd = json(body).optString("password");
			if (pwd.isEmpty())
				throw new Fail(400, "invalid_password", "新密码不能为空");
			me.put("password", pwd);
			return obj("message", "密码已修改");
		case "GET api/account/invitation":
			List<JSONObject> invited = new ArrayList<JSONObject>();
			for (JSONObject u : users.values())
				if (u.optString("regInvitationCode").equals(me.optString("invitationCode")))
					invited.add(obj("cellphone", u.getString("login"), "created_at", u.optLong("createdAt"),
							"userPicture", url(u.optString("userPicture"))));
			invited.sort((x, y) -> Long.compare(y.optLong("created_at"), x.optLong("created_at")));
			return page(invited, q);
		case "GET api/user/trip_routes/on_sale":
			List<JSONObject> onSale = new ArrayList<JSONObject>();
			for (JSONObject r : routes)
				if (r.optBoolean("onSale", true) && matches(r, q))
					onSale.add(routeRow(r, login));
			return page(onSale, q);
		case "GET api/user/routes_favorite":
			return page(rows(favorites, login, q), q);
		case "GET api/user/routes_buy":
			return page(rows(purchases, login, q), q);
		case "POST api/user/routes_favorite":
			int routeId = route(json(body).getInt("routeId")).getInt("id");
			JSONObject fav = find(favorites, login, routeId);
			if (fav == null)
				favorites.add(fav = obj("id", ids.incrementAndGet(), "login", login, "routeId", routeId,
						"createdAt", System.currentTimeMillis()));
			return obj("content", obj("id", fav.getInt("id"), "routeId", routeId));
		case "POST api/user/routes_buy":
			// 计费：这里没有支付服务，只有计费系统已记下付款的订单才算已付
			JSONObject paid = find(purchases, login, route(json(body).getInt("routeId")).getInt("id"));
			if (paid == null)
				throw new Fail(402, "payment_required", "订单未支付");
			return obj("content", paid);
		case "GET api/user/routes_comments":
			return page(list(route(Integer.parseInt(q.getOrDefault("routeId", "0"))).optJSONArray("comments")), q);
		case "GET api/uploader/token":
			return obj("uptoken", qiniu.uploadToken());
		}
		Matcher m = ROUTE.matcher(path);
		if (method.equals("GET") && m.matches()) {
			JSONObject r = route(Integer.parseInt(m.group(1)));
			if (m.group(2) == null)
				return obj("content", routeRow(r, login).put("favoriteId", favoriteId(login, r.getInt("id"))));
			if (m.group(2).equals("/album")) {
				JSONArray album = new JSONArray(), photos = r.optJSONArray("album");
				for (int i = 0; photos != null && i < photos.length(); i++)
					album.put(obj("id", i + 1, "photoPath", url(photos.getString(i))));
				return obj("content", album);
			}
			if (m.group(2).equals("/detail_items")) {
				List<JSONObject> items = list(r.optJSONArray("detailItems"));
				items.sort((x, y) -> x.optInt("itemOrder") - y.optInt("itemOrder"));
				return obj("content", new JSONArray(items));
			}
			if (find(purchases, login, r.getInt("id")) == null)
				throw new Fail(403, "not_bought", "购买后才能下载线路数据");
			JSONObject data = (JSONObject) urls(r.has("data") ? r.getJSONObject("data") : new JSONObject());
			return obj("content", data.put("id", r.getInt("id")).put("routeName", r.getString("routeName"))
					.put("version", r.optLong("version")).put("numberDays", r.optInt("numberDays")));
		}
		m = FAVORITE.matcher(path);
		if (method.equals("DELETE") && m.matches()) {
			for (JSONObject f : favorites)
				if (f.getInt("id") == Integer.parseInt(m.group(1)) && f.getString("login").equals(login)) {
					favorites.remove(f);
					return obj("content", obj("id", f.getInt("id")));
				}
			throw new Fail(404, "not_found", "收藏不存在");
		}
		throw new Fail(404, "not_found", "接口不存在");
	}

	// ---------------------------------------------------------------- 账号

	private JSONObject token(Map<String, String> f, String authorization) throws JSONException {
		String id = f.get("client_id"), secret = f.get("client_secret");
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] c = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
					StandardCharsets.UTF_8).split(":", 2);
			id = c[0];
			secret = c.length > 1 ? c[1] : "";
		}
		if (!client.getString("clientId").equals(id) || !client.getString("clientSecret").equals(secret))
			throw new Fail(401, "invalid_client", "客户端认证失败");
		if (!"password".equals(f.get("grant_type")))
			throw new Fail(400, "unsupported_grant_type", "不支持的授权方式");
		JSONObject u = users.get(f.getOrDefault("username", ""));
		if (u == null || !u.getString("password").equals(f.get("password")))
			throw new Fail(400, "invalid_grant", "用户名或密码错误");
		String t = UUID.randomUUID().toString();
		long seconds = client.optLong("tokenSeconds", 86400);
		tokens.put(t, new Object[] { u.getString("login"), System.currentTimeMillis() + seconds * 1000 });
		return obj("access_token", t, "token_type", "bearer", "expires_in", seconds, "scope",
				f.getOrDefault("scope", ""));
	}

	private JSONObject auth(String authorization) {
		Object[] t = authorization != null && authorization.startsWith("Bearer ")
				? tokens.get(authorization.substring(7).trim()) : null;
		if (t == null || (Long) t[1] < System.currentTimeMillis() || !users.containsKey(t[0]))
			throw new Fail(401, "invalid_token", "登录已失效，请重新登录");
		return users.get(t[0]);
	}

	private JSONObject sms(String kind, String phone) {
		if (phone == null || !phone.matches("1\\d{10}"))
			throw new Fail(400, "invalid_cellphone", "手机号码不正确");
		if (kind.equals("register") && users.containsKey(phone))
			throw new Fail(400, "login_in_use", "该手机号已注册");
		if (kind.equals("password") && !users.containsKey(phone))
			throw new Fail(400, "no_such_user", "该手机号未注册");
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(kind + ":" + phone, code);
		smsInbox.put(phone, code);
		System.out.println("[短信网关] 发往 " + phone + "：您的验证码是 " + code);
		return obj("message", "验证码已发送");
	}

	private void useCode(String kind, String phone, String code) {
		if (code.isEmpty() || !code.equals(smsCodes.get(kind + ":" + phone)))
			throw new Fail(400, "invalid_code", "验证码错误");
		smsCodes.remove(kind + ":" + phone);
	}

	private JSONObject register(JSONObject b) throws JSONException {
		String login = b.optString("login").trim(), pwd = b.optString("password");
		String inviter = b.optString("regInvitationCode").trim();
		if (login.isEmpty() || pwd.isEmpty())
			throw new Fail(400, "invalid", "手机号和密码不能为空");
		if (users.containsKey(login))
			throw new Fail(400, "login_in_use", "该手机号已注册");
		if (!inviter.isEmpty() && !codeTaken(inviter))
			throw new Fail(400, "invalid_invitation", "邀请码不存在");
		useCode("register", login, b.optString("validationCode"));
		String code;
		do {
			code = String.format("%06X", random.nextInt(0x1000000));
		} while (codeTaken(code));
		JSONObject u = obj("id", ids.incrementAndGet(), "login", login, "password", pwd, "langKey",
				b.optString("langKey"), "invitationCode", code, "regInvitationCode", inviter, "createdAt",
				System.currentTimeMillis());
		users.put(login, u);
		return account(u);
	}

	private boolean codeTaken(String code) {
		for (JSONObject u : users.values())
			if (code.equals(u.optString("invitationCode")))
				return true;
		return false;
	}

	private JSONObject findPassword(JSONObject b) throws JSONException {
		JSONObject u = users.get(b.optString("login"));
		if (u == null)
			throw new Fail(400, "no_such_user", "该手机号未注册");
		if (b.optString("password").isEmpty())
			throw new Fail(400, "invalid_password", "新密码不能为空");
		useCode("password", u.getString("login"), b.optString("validationCode"));
		u.put("password", b.getString("password"));
		return obj("message", "密码已重置");
	}

	private JSONObject account(JSONObject u) throws JSONException {
		return obj("id", u.getInt("id"), "login", u.getString("login"), "realName", u.optString("realName"),
				"nickName", u.optString("nickName"), "email", u.optString("email"), "appUserPicture",
				url(u.optString("userPicture")), "invitationCode", u.optString("invitationCode"), "createdAt",
				u.optLong("createdAt"));
	}

	// ---------------------------------------------------------------- 线路

	private JSONObject route(int id) throws JSONException {
		for (JSONObject r : routes)
			if (r.getInt("id") == id)
				return r;
		throw new Fail(404, "not_found", "线路不存在");
	}

	private static JSONObject find(List<JSONObject> records, String login, int routeId) throws JSONException {
		for (JSONObject o : records)
			if (o.getString("login").equals(login) && o.getInt("routeId") == routeId)
				return o;
		return null;
	}

	private int favoriteId(String login, int routeId) throws JSONException {
		JSONObject f = find(favorites, login, routeId);
		return f == null ? 0 : f.getInt("id");
	}

	private static boolean matches(JSONObject route, Map<String, String> q) {
		return route.optString("routeName").contains(q.getOrDefault("nameKeyWord", ""));
	}

	/** 线路行：RouteModel 三个解析方法所读的键，另有价格与版本 */
	private JSONObject routeRow(JSONObject r, String login) throws JSONException {
		JSONObject bought = find(purchases, login, r.getInt("id"));
		return obj("id", r.getInt("id"), "routeName", r.getString("routeName"), "numberDays", r.optInt("numberDays"),
				"mainPicture", url(r.optString("mainPicture")), "currentPrice", r.optDouble("currentPrice", 0),
				"version", r.optLong("version"), "commentNumber", list(r.optJSONArray("comments")).size(),
				"routeBuyId", bought == null ? 0 : bought.getInt("id"));
	}

	/** 我的收藏或已购记录（新的在前）：行内 id 为记录的 id，routeId 为线路 */
	private List<JSONObject> rows(List<JSONObject> records, String login, Map<String, String> q)
			throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = records.size() - 1; i >= 0; i--) {
			JSONObject o = records.get(i);
			if (!o.getString("login").equals(login))
				continue;
			JSONObject r = route(o.getInt("routeId"));
			if (matches(r, q))
				rows.add(routeRow(r, login).put("id", o.getInt("id")).put("routeId", r.getInt("id"))
						.put("createdAt", o.optLong("createdAt")));
		}
		return rows;
	}

	private static JSONObject page(List<JSONObject> rows, Map<String, String> q) {
		int size = Math.max(1, Integer.parseInt(q.getOrDefault("size", "20")));
		int page = Math.max(0, Integer.parseInt(q.getOrDefault("page", "0")));
		JSONArray a = new JSONArray();
		for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++)
			a.put(rows.get(i));
		return obj("content", obj("content", a, "totalElements", rows.size(), "totalPages",
				(rows.size() + size - 1) / size, "number", page, "size", size));
	}

	// ---------------------------------------------------------------- 工具

	/** 七牛存储里的文件名换成下载地址；已是地址的原样返回 */
	private String url(String key) {
		return key.isEmpty() || key.contains("://") ? key : qiniu.url(key);
	}

	/** 复制 JSON，把图片、语音字段里的文件名换成地址 */
	private Object urls(Object o) throws JSONException {
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o, c = new JSONObject();
			for (Iterator<String> it = j.keys(); it.hasNext();) {
				String k = it.next();
				Object v = j.get(k);
				c.put(k, MEDIA.contains(k) && v instanceof String ? url((String) v) : urls(v));
			}
			return c;
		}
		if (o instanceof JSONArray) {
			JSONArray a = (JSONArray) o, c = new JSONArray();
			for (int i = 0; i < a.length(); i++)
				c.put(urls(a.get(i)));
			return c;
		}
		return o;
	}

	/** 由键值对建 JSONObject */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	private static JSONObject json(byte[] body) throws JSONException {
		return new JSONObject(new String(body, StandardCharsets.UTF_8));
	}

	static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty())
					m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
							i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}
}
