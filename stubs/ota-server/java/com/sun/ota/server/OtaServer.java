/*
 * Stands in for the OTA web service: the server behind OTAConfig.getOtaHost() (".../sun-ota-web/")
 * that the app asks for new ROMs, ROM links, purchases, accounts and its own releases. A small
 * in-process HTTP server on loopback (com.sun.net.httpserver). It reads the ROM catalogue, the app
 * release and the seed accounts from stubs/ota-server/data.json, builds the files it serves into a
 * temp folder at start (OtaFiles), keeps users, purchases and uploaded phone info in memory, and
 * answers every endpoint from what it is sent. Billing: a ROM that costs money counts as paid only
 * after a test's own call to markPaid.
 */
package com.sun.ota.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanlera.liulei.util.Sd;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class OtaServer {

	private static final String CONTEXT = "/sun-ota-web/";
	private static final String LOCAL = "http://localhost/";
	private static final String DATA = "stubs/ota-server/data.json";
	/** Public fields of the app's UserEntity that an answer carries (userPass is added encoded). */
	private static final String[] USER_FIELDS = {"userNo", "userName", "userCharacterText", "isAdmin", "isDeveloper",
			"sex", "age", "phone", "qq", "weibo", "weixin", "reallyName", "email", "address"};

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ota-server");
		t.setDaemon(true);
		return t;
	});
	private final Path dir;
	private final JSONObject data;
	private final LocalDate started = LocalDate.now();
	private final List<JSONObject> roms = new ArrayList<>();
	private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();
	private final Set<String> paid = ConcurrentHashMap.newKeySet();
	private final Set<String> takenDown = ConcurrentHashMap.newKeySet();
	private final List<Map<String, String>> phoneInfo = new CopyOnWriteArrayList<>();
	private final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<>();
	private final AtomicInteger orders = new AtomicInteger();

	private OtaServer(JSONObject data, int port) throws IOException {
		this.data = data;
		dir = Files.createTempDirectory("ota-server");
		for (Object o : data.getJSONArray("roms")) {
			JSONObject rom = (JSONObject) o;
			put(rom.getString("file"), OtaFiles.rom(rom));
			roms.add(rom);
		}
		put(data.getJSONObject("app").getString("file"), OtaFiles.apk(data.getJSONObject("app")));
		for (Object o : data.getJSONArray("users")) {
			JSONObject u = (JSONObject) o;
			users.put(u.getString("userNo"), u);
			if (u.getBooleanValue("photo")) {
				put("photo-" + u.getString("userNo") + ".png", OtaFiles.avatar(u.getString("userNo")));
			}
		}
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (IOException portTaken) {
			deleteFiles();
			throw portTaken;
		}
		http.createContext(CONTEXT, this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts the server on 127.0.0.1 (port 0: any free port) with stubs/ota-server/data.json. */
	public static OtaServer start(int port) throws IOException {
		Path cwd = Paths.get("").toAbsolutePath(), file = cwd.resolve(DATA);
		for (Path p = cwd.getParent(); !Files.exists(file) && p != null; p = p.getParent()) {
			file = p.resolve(DATA); // also from a folder below the project root
		}
		return new OtaServer(JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)), port);
	}

	/** http://127.0.0.1:PORT/sun-ota-web/ : what OTAConfig.setUrl takes. */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXT;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		deleteFiles();
	}

	private void deleteFiles() {
		try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException ignored) {
		}
	}

	/** Billing: marks userNo's purchase of romNo as paid (adds the purchase to the user's balance records). */
	public synchronized void markPaid(String userNo, String romNo) {
		JSONObject rom = rom(romNo);
		JSONObject u = users.get(userNo);
		if (rom == null || u == null) {
			throw new IllegalArgumentException("unknown user or ROM: " + userNo + ", " + romNo);
		}
		if (paid.add(userNo + "/" + romNo)) {
			JSONObject rec = new JSONObject(true);
			rec.put("orderNo", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + orders.incrementAndGet());
			rec.put("doType", "2");
			rec.put("transactionDate", now());
			rec.put("transactionName", "购买刷机包 " + rom.getString("romVersion"));
			rec.put("doMoney", -rom.getDoubleValue("romMoney"));
			u.getJSONArray("money").add(rec);
		}
	}

	public boolean isPaid(String userNo, String romNo) {
		return paid.contains(userNo + "/" + romNo);
	}

	/** Changes a catalogue ROM's price (0 = free), e.g. to follow the free download path. */
	public synchronized void setRomMoney(String romNo, double money) {
		rom(romNo).put("romMoney", money);
	}

	/** Marks the app release forced (isneed "1") or normal, as its publisher does, e.g. to follow the forced-update path. */
	public synchronized void setAppForced(boolean forced) {
		data.getJSONObject("app").put("isneed", forced ? "1" : "0");
	}

	/** Takes a ROM's package down: the ROM stays in the catalogue but is offered without download links. */
	public void takeDown(String romNo) {
		takenDown.add(romNo);
	}

	/** The phone info forms received by user/auploadUserInfo.serv, oldest first. */
	public List<Map<String, String>> uploadedPhoneInfo() {
		return new ArrayList<>(phoneInfo);
	}

	/** The last form (query and body fields) received at an endpoint, e.g. "ota/get-rom-links.serv"; null if none. */
	public Map<String, String> lastForm(String endpoint) {
		return lastForms.get(endpoint);
	}

	/** How many times a served file was requested (GET) through downloadRom.serv / downloadApk.serv. */
	public int downloadCount(String fileName) {
		AtomicInteger n = downloads.get(fileName);
		return n == null ? 0 : n.get();
	}

	/** A served file (ROM package, .szip, APK) as it is on disk, e.g. to compare with what the app saved. */
	public Path file(String fileName) {
		return dir.resolve(fileName);
	}

	/** A user's current plain password (by user name or number), null if there is no such user. */
	public String password(String userNameOrNo) {
		JSONObject u = user(userNameOrNo);
		return u == null ? null : u.getString("password");
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
			Map<String, String> f = form(ex);
			lastForms.put(path, f);
			String answer = api(path, f);
			if (answer != null) {
				send(ex, 200, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("ota/downloadRom.serv") || path.equals("ota/downloadApk.serv")) {
				download(ex, f.get("fileName"));
			} else if (path.matches("user/photo/\\w+\\.png") && files.containsKey("photo-" + path.substring(11))) {
				send(ex, 200, "image/png", files.get("photo-" + path.substring(11)));
			} else {
				String html = page(path, f, "POST".equals(ex.getRequestMethod()));
				send(ex, html == null ? 404 : 200, "text/html; charset=UTF-8",
						(html == null ? OtaPages.text("404", "没有这个页面：" + path) : html).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception err) {
			send(ex, 500, "text/plain; charset=UTF-8", err.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The JSON endpoints: the answer's text, or null when the path is not one of them. */
	private String api(String path, Map<String, String> f) {
		switch (path) {
			case "ota/get-ota-info.serv": return romInfo(f.get("phoneModel"), f.get("currVersion"), f.get("romIntVersion"), f.get("romSeries"), f.get("userNo"));
			case "ota/get-official-ota.serv": return official(f);
			case "ota/queryDeveloperByID2.serv": return developer(f);
			case "ota/get_comm_par.serv": return commPar();
			case "ota/get-latest-app-info.serv": return appInfo(f);
			case "ota/get-rom-links.serv": return romLinks(f);
			case "ota/abuyRom.serv": return buyRom(f);
			case "ota/queryRomHistoryList.serv": return history(f);
			case "user/alogin.serv": return login(f);
			case "user/selectUserExisted.serv": return userExisted(f);
			case "user/userInsert.serv": return register(f);
			case "user/acheckUserMB.serv": return checkAnswer(f);
			case "user/aupdateUserPass.serv": return updatePass(f);
			case "user/aqueryUserDoMoneyList.serv": return moneyList(f);
			case "user/auploadUserInfo.serv":
				Map<String, String> info = new LinkedHashMap<>(f);
				info.put("createtime", now());
				phoneInfo.add(info);
				return e(200, "上传成功");
			default: return null;
		}
	}

	/** Query string and form-encoded body fields together (body wins). */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> f = new LinkedHashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String p : ((query == null ? "" : query) + "&" + body).split("&")) {
			int i = p.indexOf('=');
			if (i > 0) {
				f.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		}
		return f;
	}

	/** Result: code as a string, msg a text or an object. */
	private static String r(String code, Object msg) {
		JSONObject o = new JSONObject(true);
		o.put("code", code);
		o.put("msg", msg);
		return o.toJSONString();
	}

	/** ResultEntity: code as a number, msg a text (an object is sent as JSON text). */
	private static String e(int code, Object msg) {
		JSONObject o = new JSONObject(true);
		o.put("code", code);
		o.put("msg", msg instanceof String ? msg : JSON.toJSONString(msg));
		return o.toJSONString();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			ex.getResponseBody().write(body);
		}
	}

	// ---------------------------------------------------------------- ROMs

	private String romInfo(String model, String curr, String currInt, String series, String dev) {
		if (roms(model, null, null).isEmpty()) return r("201", "暂不支持该机型：" + model);
		JSONObject best = null;
		for (JSONObject rom : roms(model, series, dev)) {
			String from = rom.getString("romSupportVer");
			boolean applies = !"2".equals(rom.getString("romType")) || empty(from) || from.equals(curr);
			if (applies && compare(rom, curr, currInt) > 0
					&& (best == null || compare(rom, best.getString("romVersion"), best.getString("romIntVersion")) > 0)) {
				best = rom;
			}
		}
		return best == null ? r("203", "当前已是最新版本：" + curr) : r("200", entity(best));
	}

	/** Official mode: model and firmware version arrive encoded; without them the model is unknown. */
	private String official(Map<String, String> f) {
		String model = dec(f.get("devicemodel")), ver = dec(f.get("curfirmwarever"));
		if (empty(model) || empty(ver)) return r("201", "未识别的机型，无法查询官方更新");
		return romInfo(model, ver, null, null, null);
	}

	private String history(Map<String, String> f) {
		JSONArray arr = new JSONArray();
		for (JSONObject rom : newestFirst(roms(f.get("phoneModel"), f.get("romSeries"), f.get("userNo")))) {
			arr.add(entity(rom));
		}
		return arr.isEmpty() ? e(201, "暂无该机型的历史版本") : e(200, arr);
	}

	private String romLinks(Map<String, String> f) {
		JSONObject rom = rom(f.get("romNo"));
		JSONObject u = empty(f.get("userNo")) ? null : users.get(f.get("userNo"));
		double money = rom == null ? 0 : rom.getDoubleValue("romMoney");
		if (rom == null) return r("201", "未找到该刷机包");
		if (!empty(f.get("userNo")) && !passOk(u, f.get("userPass"))) return r("201", "账号或密码错误，请重新登录");
		if (money > 0 && u == null) return r("201", "该刷机包需要购买，请先登录");
		if (money > 0 && !isPaid(u.getString("userNo"), rom.getString("romNo"))) {
			JSONObject due = new JSONObject(true);
			due.put("romMoney", money);
			due.put("romNo", rom.getString("romNo"));
			due.put("userNo", rom.getString("userNo"));
			return r("203", due);
		}
		return r("200", enc(LOCAL + rom.getString("file")));
	}

	private String buyRom(Map<String, String> f) {
		JSONObject rom = rom(f.get("romNo"));
		JSONObject u = users.get(String.valueOf(f.get("userNo")));
		if (rom == null) return e(201, "未找到该刷机包");
		if (!passOk(u, f.get("userPass"))) return e(201, "账号或密码错误，请重新登录");
		if (rom.getDoubleValue("romMoney") <= 0) return e(200, "该刷机包免费，无需购买");
		if (isPaid(u.getString("userNo"), rom.getString("romNo"))) return e(200, "购买成功：" + rom.getString("romVersion") + " 已可下载");
		return e(201, String.format("未支付：购买 %s 需支付 %.2f 元，请完成支付后再试", rom.getString("romVersion"), rom.getDoubleValue("romMoney")));
	}

	/** A served file, whole or the asked byte range. */
	private void download(HttpExchange ex, String name) throws IOException {
		name = name == null ? "" : name.replaceFirst("^/+", "");
		byte[] b = name.startsWith("photo-") ? null : files.get(name);
		if (b == null) {
			send(ex, 404, "text/html; charset=UTF-8", OtaPages.text("404", "文件不存在：" + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if ("GET".equals(ex.getRequestMethod())) {
			downloads.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
		}
		int from = 0, to = b.length - 1, status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=(\\d+-\\d*|-\\d+)")) {
			String[] p = range.substring(6).split("-", -1);
			from = p[0].isEmpty() ? Math.max(0, b.length - Integer.parseInt(p[1])) : Integer.parseInt(p[0]);
			to = p[0].isEmpty() || p[1].isEmpty() ? to : Math.min(to, Integer.parseInt(p[1]));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("ETag", "\"" + OtaFiles.md5(b) + "\"");
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
		send(ex, status, name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/zip",
				Arrays.copyOfRange(b, from, to + 1));
	}

	/** A catalogue ROM as the app's RomEntity. */
	private JSONObject entity(JSONObject rom) {
		JSONObject o = new JSONObject(true);
		for (String k : new String[]{"romNo", "romType", "romIntVersion", "romDate", "romName", "romMoney", "romSeries",
				"romVersion", "phoneModel", "romSupportVer", "userNo", "isWipe"}) {
			o.put(k, rom.get(k));
		}
		String file = rom.getString("file");
		o.put("updateTime", rom.get("romDate"));
		o.put("romLinks", takenDown.contains(rom.getString("romNo")) ? null : LOCAL + file);
		o.put("mRomFileName", file);
		o.put("md5", OtaFiles.md5(files.get(file)));
		o.put("romSize", String.format("%.2f KB", files.get(file).length / 1024.0));
		o.put("romHtmls", empty(rom.getString("romHtmls")) ? null : baseUrl() + "romHtmls/" + rom.getString("romHtmls"));
		o.put("romCount", String.valueOf(downloadCount(file)));
		o.put("isPush", "2");
		o.put("isdelete", "0");
		return o;
	}

	private List<JSONObject> roms(String model, String series, String dev) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject rom : roms) {
			if (rom.getString("phoneModel").equals(model) && (empty(series) || series.equals(rom.getString("romSeries")))
					&& (empty(dev) || dev.equals(rom.getString("userNo")))) {
				list.add(rom);
			}
		}
		return list;
	}

	private List<JSONObject> newestFirst(List<JSONObject> list) {
		list.sort((a, b) -> compare(b, a.getString("romVersion"), a.getString("romIntVersion")));
		return list;
	}

	private JSONObject rom(String romNo) {
		return roms.stream().filter(r -> r.getString("romNo").equals(romNo)).findFirst().orElse(null);
	}

	private JSONObject romByPage(String page) {
		return roms.stream().filter(r -> page.equals(r.getString("romHtmls"))).findFirst().orElse(null);
	}

	/** Compares a ROM with a version: by the int versions when both are numbers, else by the version rule's part. */
	private int compare(JSONObject rom, String version, String intVersion) {
		if (rom.get("romIntVersion") != null && intVersion != null && intVersion.matches("\\d{1,9}(\\.\\d+)?")) {
			return Double.compare(rom.getDoubleValue("romIntVersion"), Double.parseDouble(intVersion));
		}
		String a = rulePart(rom.getString("romVersion")), b = rulePart(String.valueOf(version));
		return a.matches("\\d{1,18}") && b.matches("\\d{1,18}") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);
	}

	private String rulePart(String version) {
		JSONObject rule = data.getJSONObject("versionRule");
		String[] parts = version.split(Pattern.quote(rule.getString("delimiter")));
		return parts.length > rule.getIntValue("position") ? parts[rule.getIntValue("position")] : version;
	}

	// ---------------------------------------------------------------- developer, config, app

	private String developer(Map<String, String> f) {
		JSONObject u = users.get(String.valueOf(f.get("userNo")));
		if (u == null || !"1".equals(u.getString("isDeveloper"))) return e(201, "未找到该开发者：" + f.get("userNo"));
		JSONObject o = new JSONObject(true);
		o.put("userName", u.getString("userName"));
		o.put("qq", u.getString("qq"));
		o.put("weibo", u.getString("weibo"));
		String plan = u.getString("romUpdatePlanDate");
		o.put("romUpdatePlanDate", empty(plan) ? "" : plan.startsWith("+")
				? started.plusDays(Long.parseLong(plan.substring(1))).toString() : plan);
		return e(200, o);
	}

	/** Shop and service links; a relative one is a page of this server. */
	private String commPar() {
		JSONObject o = new JSONObject(true);
		for (Map.Entry<String, Object> p : data.getJSONObject("commPar").entrySet()) {
			String v = String.valueOf(p.getValue());
			o.put(p.getKey(), v.isEmpty() || v.startsWith("http") ? v : baseUrl() + v);
		}
		return e(200, o);
	}

	private String appInfo(Map<String, String> f) {
		JSONObject app = data.getJSONObject("app");
		String mine = f.get("thisAppVer");
		if (empty(mine)) return r("201", "缺少当前应用版本号");
		if (compareDotted(app.getString("newVersion"), mine) <= 0) return r("203", "已是最新版本：" + mine);
		JSONObject o = new JSONObject(true);
		o.put("newVersion", app.getString("newVersion"));
		o.put("oldVersion", mine);
		o.put("downloadLinks", LOCAL + app.getString("file"));
		o.put("verText", app.getString("verText"));
		o.put("isneed", app.getString("isneed"));
		return r("200", o);
	}

	private static int compareDotted(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
			if (c != 0) return c;
		}
		return 0;
	}

	private static long num(String s) {
		String d = s.replaceAll("\\D", "");
		return d.isEmpty() ? 0 : Long.parseLong(d.length() > 18 ? d.substring(0, 18) : d);
	}

	// ---------------------------------------------------------------- users

	private synchronized String login(Map<String, String> f) {
		JSONObject u = user(f.get("userName"));
		if (u == null) return e(201, "用户不存在：" + f.get("userName"));
		if (!passOk(u, f.get("userPass"))) return e(201, "用户名或密码错误");
		return e(200, userJson(u));
	}

	private synchronized String userExisted(Map<String, String> f) {
		if (empty(f.get("userName"))) return e(201, "用户名不能为空");
		return user(f.get("userName")) != null ? e(201, "用户名已存在") : e(200, "用户名可用");
	}

	private synchronized String register(Map<String, String> f) {
		String name = f.get("userName"), pass = dec(f.get("userPass"));
		if (empty(name)) return e(201, "用户名不能为空");
		if (user(name) != null) return e(201, "用户名已存在");
		if (empty(pass)) return e(201, "密码无效");
		long max = 10000;
		for (String no : users.keySet()) {
			max = Math.max(max, num(no));
		}
		JSONObject u = new JSONObject(true);
		u.put("userNo", String.valueOf(max + 1));
		u.put("userName", name);
		u.put("password", pass);
		u.put("phone", f.get("phone"));
		u.put("qq", f.get("qq"));
		u.put("askNo", f.get("askNos"));
		u.put("askAns", f.get("askAns"));
		u.put("isAdmin", "0");
		u.put("isDeveloper", "0");
		u.put("money", new JSONArray());
		users.put(u.getString("userNo"), u);
		return e(200, u.getString("userNo"));
	}

	/** Find password, step one: the typed account (name or number) and its security answer. */
	private synchronized String checkAnswer(Map<String, String> f) {
		JSONObject u = user(f.get("userNo"));
		if (u == null) return e(201, "用户不存在：" + f.get("userNo"));
		if (empty(u.getString("askAns"))) return e(201, "该账号未设置密保问题，无法找回密码");
		if (!u.getString("askNo").equals(f.get("askNo")) || !u.getString("askAns").equals(dec(f.get("askAns")))) {
			return e(201, "密保问题或答案错误");
		}
		JSONObject o = new JSONObject(true);
		o.put("userNo", u.getString("userNo"));
		o.put("userName", u.getString("userName"));
		o.put("userPass", enc(u.getString("password")));
		return e(200, o);
	}

	/** Find password, step two: oldUserPass is the encoded password that step one answered. */
	private synchronized String updatePass(Map<String, String> f) {
		JSONObject u = user(f.get("userNo"));
		if (u == null) return e(201, "用户不存在：" + f.get("userNo"));
		if (!passOk(u, f.get("oldUserPass"))) return e(201, "身份校验失败，请重新验证密保");
		if (empty(f.get("userPass"))) return e(201, "新密码不能为空");
		u.put("password", f.get("userPass"));
		return e(200, "密码修改成功，请使用新密码登录");
	}

	private synchronized String moneyList(Map<String, String> f) {
		JSONObject u = users.get(String.valueOf(f.get("userNo")));
		if (!passOk(u, f.get("userPass"))) return e(201, "账号或密码错误，请重新登录");
		JSONArray arr = new JSONArray();
		for (Object o : u.getJSONArray("money")) {
			JSONObject rec = new JSONObject(true);
			rec.putAll((JSONObject) o);
			rec.put("userNo", u.getString("userNo"));
			rec.put("isdelete", "0");
			arr.add(rec);
		}
		arr.sort((a, b) -> ((JSONObject) b).getString("transactionDate").compareTo(((JSONObject) a).getString("transactionDate")));
		return e(200, arr);
	}

	/** The app's UserEntity: public fields, userPass encoded, balance from the records, avatar URL or "". */
	private JSONObject userJson(JSONObject u) {
		JSONObject o = new JSONObject(true);
		for (String k : USER_FIELDS) {
			o.put(k, u.getString(k) == null ? "" : u.getString(k));
		}
		o.put("userPass", enc(u.getString("password")));
		double total = 0;
		for (Object rec : u.getJSONArray("money")) {
			total += ((JSONObject) rec).getDoubleValue("doMoney");
		}
		o.put("totalMoney", Math.round(total * 100) / 100.0);
		o.put("userPhoto", u.getBooleanValue("photo") ? baseUrl() + "user/photo/" + u.getString("userNo") + ".png" : "");
		o.put("isSetMB", empty(u.getString("askAns")) ? "N" : "Y");
		o.put("isdelete", "0");
		return o;
	}

	private JSONObject user(String nameOrNo) {
		return users.values().stream().filter(u -> u.getString("userName").equals(nameOrNo)
				|| u.getString("userNo").equals(nameOrNo)).findFirst().orElse(null);
	}

	private static boolean passOk(JSONObject u, String encoded) {
		return u != null && u.getString("password").equals(dec(encoded));
	}

	/** Text that the app sent as Sd.enc.encode(text); null when it is missing or not in that form. */
	private static String dec(String s) {
		try {
			return empty(s) ? null : Sd.enc.dncode(s.replace(' ', '+'));
		} catch (Exception notEncoded) {
			return null;
		}
	}

	private static String enc(String s) {
		try {
			return Sd.enc.encode(s);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- pages

	/** The HTML pages: update notes, the romHtmls pages, FAQ, feedback, shop; null when there is none. */
	private String page(String path, Map<String, String> f, boolean post) {
		if (path.equals("ota/updateLog.serv") || path.equals("ota/upgradeLog.serv")) {
			if (f.containsKey("romNo")) {
				JSONObject rom = rom(f.get("romNo"));
				return rom != null ? OtaPages.notesPage(rom) : OtaPages.text("更新日志", "暂无该版本的更新日志：" + f.get("romNo"));
			}
			if (f.containsKey("romHtmls")) {
				String url = f.get("romHtmls");
				JSONObject rom = romByPage(url.substring(url.lastIndexOf('/') + 1));
				return rom != null ? OtaPages.notesPage(rom) : OtaPages.linkPage(url, f.get("romVersion"));
			}
			return OtaPages.logPage(f.get("phoneModel"), newestFirst(roms(f.get("phoneModel"), f.get("romSeries"), f.get("userNo"))),
					f.get("romVersion"));
		}
		if (path.startsWith("romHtmls/")) {
			JSONObject rom = romByPage(path.substring(9));
			return rom == null ? null : OtaPages.notesPage(rom);
		}
		if (path.equals("smartBots.html")) return OtaPages.faq(data.getJSONArray("faq"));
		if (path.equals("shop.html")) return OtaPages.shop(roms, f.get("item"));
		if (path.equals("userFeedback.html")) {
			if (!post || empty(f.get("content"))) return OtaPages.feedbackForm();
			return OtaPages.text("意见反馈", "感谢您的反馈！");
		}
		return null;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private void put(String name, byte[] bytes) throws IOException {
		files.put(name, bytes);
		Files.write(dir.resolve(name), bytes);
	}
}
