// Stands in for the app's server, which can't be had here: it answers the app's form posts on this
// machine, computing each answer from the request and from e21-data.txt beside it.
// Run from the project's root: java stubs/E21Server.java [lowest accepted version]
// The port is the one of postUrl in strings.xml; the lowest accepted version is by default the
// app's own versionName.

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class E21Server {
	static final String[] KS = { "bmh", "xm", "yxmc", "zymc", "pcmc", "ksztmc", "tdyymc" };
	static final String[] ZYFX = { "s_s_area", "search_subject", "search_level", "search_high_point",
			"search_low_point", "zyfxjg" };
	static final String[] COMPANY = { "company_realname", "company_area", "company_xzlb", "company_create_date",
			"company_yxdz", "company_211", "company_985", "company_jyb", "company_zgbmmc",
			"company_national_key_disciplines", "company_master_awarded", "company_doctor_awarded",
			"company_library", "company_http", "company_have_graduate", "company_is_independent_colleges",
			"company_is_private_colleges", "company_self_enrollment", "company_tel" };
	static final List<String[]> data = new ArrayList<>();
	static String minVersion;

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Path.of("stubs/e21-data.txt"), UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				data.add(line.split("\t", -1));
			}
		}
		minVersion = args.length > 0 ? args[0]
				: find("src/main/AndroidManifest.xml", "android:versionName=\"([^\"]+)\"");
		URI url = URI.create(find("src/main/res/values/strings.xml", "name=\"postUrl\">([^<]+)<"));
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext("/", E21Server::handle);
		server.start();
		System.out.println("E21Server on " + url.getHost() + ":" + url.getPort() + ", lowest accepted version "
				+ minVersion);
	}

	static String find(String file, String regex) throws IOException {
		Matcher m = Pattern.compile(regex).matcher(Files.readString(Path.of(file)));
		m.find();
		return m.group(1);
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {// a repeated field counts by its first value
				form.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		String path = ex.getRequestURI().getPath();
		String answer = switch (path) {
		case "/check_version" -> compare(form.get("version"), minVersion) < 0 ? "10" : "00";
		case "/lqcx" -> lqcx(form.getOrDefault("bmh", ""), form.getOrDefault("sfzh", ""));
		case "/zyfx" -> zyfx(form.get("gkfs"), form.get("wlk"), form.get("yxssd"));
		case "/zyfx_yxlist" -> yxlist(form);
		case "/zyfx_yxinfo" -> yxinfo(form.get("scode"));
		case "/zyfx_yxzylist" -> zylist(form.get("search_school_code"), form.get("search_subject"));
		case "/zyfx_zyinfo" -> zyinfo(form.get("zydm"));
		default -> page(path);
		};
		byte[] out = answer == null ? new byte[0] : answer.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", (path.endsWith(".html") ? "text/html" : "text/plain") + "; charset=UTF-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static List<String[]> rows(String type) {
		List<String[]> list = new ArrayList<>();
		for (String[] r : data) {
			if (r[0].equals(type)) {
				list.add(r);
			}
		}
		return list;
	}

	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/** The fields "key":"value" of keys, taking the values from values[from] on. */
	static String fields(String[] keys, String[] values, int from) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			sb.append(i > 0 ? "," : "").append('"').append(keys[i]).append("\":\"").append(values[from + i]).append('"');
		}
		return sb.toString();
	}

	static String lqcx(String bmh, String sfzh) {
		if (bmh.length() != 14 || sfzh.length() != 6) {
			return "03";
		}
		for (String[] r : rows("ks")) {
			if (r[1].equals(sfzh) && r[2].equals(bmh)) {
				String json = "{" + fields(KS, r, 2);
				return json + ",\"check_code\":\"" + md5(json + "}" + rows("code").get(0)[1]) + "\"}";
			}
		}
		return "05";
	}

	static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The level is the highest whose line the score reaches; the window runs 30 below to 10 above it. */
	static String zyfx(String gkfs, String wlk, String yxssd) {
		int score;
		try {
			score = Integer.parseInt(gkfs);
		} catch (NumberFormatException e) {
			return "03";
		}
		for (String[] r : rows("line")) {
			if (r[1].equals(wlk) && score >= Integer.parseInt(r[3])) {
				String low = String.valueOf(score - 30), high = String.valueOf(score + 10);
				String text = String.format(rows("text").get(0)[1], score, wlk, r[2], r[3], low, high);
				return "{" + fields(ZYFX, new String[] { yxssd, wlk, r[2], high, low, text }, 0) + "}";
			}
		}
		return "03";
	}

	static int lineOf(String[] school, String subject) {
		return school[4].equals(subject) ? Integer.parseInt(school[5])
				: school[6].equals(subject) ? Integer.parseInt(school[7]) : -1;
	}

	static String yxlist(Map<String, String> form) {
		String area = form.get("s_s_area");
		int low = Integer.parseInt(form.get("search_low_point"));
		int high = Integer.parseInt(form.get("search_high_point"));
		List<String[]> hits = new ArrayList<>();
		for (String[] r : rows("yx")) {
			int line = lineOf(r, form.get("search_subject"));
			if ((area.equals(rows("all").get(0)[1]) || area.equals(r[2])) && r[3].equals(form.get("search_level"))
					&& line >= low && line <= high) {
				hits.add(r);
			}
		}
		int page = Integer.parseInt(form.get("gopage"));
		StringBuilder sb = new StringBuilder("[");
		for (int i = (page - 1) * 10; i < Math.min(hits.size(), page * 10); i++) {
			sb.append(sb.length() > 1 ? "," : "").append("{\"YXMC\":\"").append(hits.get(i)[8])
					.append("\",\"YXDM\":\"").append(hits.get(i)[1]).append("\"}");
		}
		return sb.append("]").toString();
	}

	static String yxinfo(String scode) {
		for (String[] r : rows("yx")) {
			if (r[1].equals(scode)) {
				return "{" + fields(COMPANY, r, 8) + "}";
			}
		}
		return null;
	}

	static String zylist(String scode, String subject) {
		StringBuilder sb = new StringBuilder("[");
		for (String[] r : rows("zy")) {
			if (r[1].equals(scode) && r[2].equals(subject)) {
				sb.append(sb.length() > 1 ? "," : "").append("{\"ZYMC\":\"").append(r[4]).append("\",\"ZYDM\":\"")
						.append(r[3]).append("\"}");
			}
		}
		return sb.append("]").toString();
	}

	static String zyinfo(String zydm) {
		for (String[] r : rows("zy")) {
			if (r[3].equals(zydm)) {
				return r[4] + "\n" + r[5];
			}
		}
		return null;
	}

	static String page(String path) {
		for (String[] r : rows("page")) {
			if (r[1].equals(path)) {
				return "<html><head><meta charset=\"UTF-8\"><title>" + r[2] + "</title></head><body><h1>" + r[2]
						+ "</h1><p>" + r[3] + "</p></body></html>";
			}
		}
		return null;
	}
}
