/*
 * Weather server stand-in: the app's weather server can't be had here, so this is a small working
 * replacement on com.sun.net.httpserver. It answers the two calls the app makes, as the app reads them:
 * POST search (field city = typed text) from cities.csv, and POST current_weather (field city = an id,
 * or latitude + longitude for the nearest city) from observations.csv, with local time and day of week
 * worked out from the city's time zone and the clock. Temperatures are whole degrees F, wind in mph,
 * pressure in inHg. It serves the photos it names from photos/. A minimum app version and a list of
 * refused serials, set when it starts, give OUT_OF_DATE and BLACKLISTED; an unknown city or a missing
 * field gives UNAVAILABLE.
 *
 * Run on its own (see README): weatherserver.WeatherServer [port] [--min-version V]
 *   [--refused-serials a,b] [--data stubs/weatherserver]
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherServer {

	public static final int DEFAULT_PORT = 18347;
	static final String[] REQUIRED_FIELDS = { "lang", "serial", "app_name", "version", "device_id", "device_name" };
	/** Parts of the day in the forecast, with the hour each starts at in the city's time zone. */
	static final String[] PARTS = { "Morning", "Afternoon", "Evening", "Night" };
	static final int[] PART_START_HOURS = { 6, 12, 18, 22 };

	private final HttpServer server;
	private final File dataDir;
	private final String minVersion;
	private final Set<String> refusedSerials;
	private final List<String[]> cities = new ArrayList<String[]>();
	/** city id to its rows: the current observation first, then the forecast rows. */
	private final Map<String, List<String[]>> observations = new HashMap<String, List<String[]>>();

	public static WeatherServer start(int port, File dataDir, String minVersion, Set<String> refusedSerials) throws IOException {
		return new WeatherServer(port, dataDir, minVersion, refusedSerials);
	}

	private WeatherServer(int port, File dataDir, String minVersion, Set<String> refusedSerials) throws IOException {
		this.dataDir = dataDir;
		this.minVersion = minVersion;
		this.refusedSerials = refusedSerials;
		for (String[] row : readRows("cities.csv")) {
			cities.add(row);
		}
		for (String[] row : readRows("observations.csv")) {
			if (!observations.containsKey(row[0])) {
				observations.put(row[0], new ArrayList<String[]>());
			}
			observations.get(row[0]).add(row);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/search", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, true);
			}
		});
		server.createContext("/current_weather", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, false);
			}
		});
		server.createContext("/photos/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				servePhoto(exchange);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private List<String[]> readRows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				rows.add(line.split(";", -1));
			}
		}
		return rows;
	}

	private void answer(HttpExchange exchange, boolean isSearch) throws IOException {
		JSONObject reply;
		try {
			Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply = isSearch ? search(fields) : currentWeather(fields, exchange.getRequestHeaders().getFirst("Host"));
		} catch (JSONException e) {
			reply = status("UNAVAILABLE");
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static JSONObject status(String status) {
		Map<String, String> reply = new HashMap<String, String>();
		reply.put("status", status);
		return new JSONObject(reply);
	}

	/** The status that the common fields give, or null when the request may be answered. */
	private String checkClient(Map<String, String> fields) {
		for (String field : REQUIRED_FIELDS) {
			if (!fields.containsKey(field)) {
				return "UNAVAILABLE";
			}
		}
		if (refusedSerials.contains(fields.get("serial"))) {
			return "BLACKLISTED";
		}
		if (minVersion != null && compareVersions(fields.get("version"), minVersion) < 0) {
			return "OUT_OF_DATE";
		}
		return null;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? parseOrZero(x[i]) : 0;
			int q = i < y.length ? parseOrZero(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private static int parseOrZero(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private JSONObject search(Map<String, String> fields) throws JSONException {
		String refusal = checkClient(fields);
		String query = fields.get("city");
		if (refusal != null || query == null) {
			return status(refusal != null ? refusal : "UNAVAILABLE");
		}
		String wanted = query.trim().toLowerCase(Locale.ROOT);
		JSONArray found = new JSONArray();
		for (String[] city : cities) {
			if (wanted.length() > 0 && city[1].toLowerCase(Locale.ROOT).contains(wanted)) {
				JSONObject item = new JSONObject().put("city_id", city[0]).put("name", city[1]).put("country", city[3])
						.put("latitude", city[4]).put("longitude", city[5]);
				if (city[2].length() > 0) {
					item.put("region", city[2]);
				}
				found.put(item);
			}
		}
		return status("OK").put("cities_count", String.valueOf(found.length())).put("cities", found);
	}

	private JSONObject currentWeather(Map<String, String> fields, String host) throws JSONException {
		String refusal = checkClient(fields);
		if (refusal != null) {
			return status(refusal);
		}
		String[] city = null;
		if (fields.containsKey("city")) {
			for (String[] c : cities) {
				if (c[0].equals(fields.get("city").trim())) {
					city = c;
				}
			}
		} else if (fields.containsKey("latitude") && fields.containsKey("longitude")) {
			try {
				city = nearest(Double.parseDouble(fields.get("latitude")), Double.parseDouble(fields.get("longitude")));
			} catch (NumberFormatException e) {
				city = null;
			}
		}
		if (city == null || !observations.containsKey(city[0])) {
			return status("UNAVAILABLE");
		}

		TimeZone zone = TimeZone.getTimeZone(city[6]);
		Date now = new Date();
		List<String[]> rows = observations.get(city[0]);
		String[] current = rows.get(0);

		JSONObject weather = new JSONObject().put("image", current[2]).put("description", current[3])
				.put("current_temperature", current[4]).put("apparent_temperature", current[5])
				.put("low_temperature", current[6]).put("high_temperature", current[7]).put("dew_point", current[8])
				.put("wind_speed", current[9]).put("wind_name", current[10]).put("wind_image", current[11])
				.put("pressure", current[12]).put("humidity", current[13]);
		if (current[18].length() > 0) {
			String src = "http://" + host + "/photos/" + current[18];
			weather.put("photo", new JSONObject().put("src", src).put("author", "Weather stand-in").put("href", src));
		}

		JSONObject reply = status("OK").put("current_time", format("yyyy-MM-dd HH:mm:ss", now, TimeZone.getTimeZone("UTC")));
		JSONObject cityObject = new JSONObject().put("id", city[0]).put("name", city[1]).put("country", city[3])
				.put("timezone", city[6]).put("local_time", format("yyyy-MM-dd HH:mm", now, zone));
		if (city[2].length() > 0) {
			cityObject.put("region", city[2]);
		}
		reply.put("city", cityObject).put("current_weather", weather).put("forecast", forecast(rows, now, zone));
		return reply;
	}

	/** The forecast rows in time order, from the next part of the day in the city's time zone. */
	private static JSONArray forecast(List<String[]> rows, Date now, TimeZone zone) throws JSONException {
		JSONArray forecast = new JSONArray();
		Calendar local = Calendar.getInstance(zone, Locale.US);
		local.setTime(now);
		int hour = local.get(Calendar.HOUR_OF_DAY);
		int next = 0;
		while (next < PART_START_HOURS.length && PART_START_HOURS[next] <= hour) {
			next++;
		}
		if (next == PART_START_HOURS.length) {
			next = 0;
			local.add(Calendar.DAY_OF_MONTH, 1);
		}
		for (int i = 0; i < PARTS.length; i++) {
			int part = (next + i) % PARTS.length;
			if (i > 0 && part == 0) {
				local.add(Calendar.DAY_OF_MONTH, 1);
			}
			local.set(Calendar.HOUR_OF_DAY, PART_START_HOURS[part]);
			local.set(Calendar.MINUTE, 0);
			String[] row = rowFor(rows, PARTS[part]);
			if (row == null) {
				continue;
			}
			forecast.put(new JSONObject().put("day_of_week", format("EEEE", local.getTime(), zone))
					.put("part_of_day", PARTS[part]).put("city_local_time", format("yyyy-MM-dd HH:mm", local.getTime(), zone))
					.put("weather_image", row[2]).put("wind_image", row[11]).put("weather_description", row[3])
					.put("current_temperature", row[4]).put("apparent_temperature", row[5])
					.put("low_temperature", row[6]).put("high_temperature", row[7]).put("dew_point", row[8])
					.put("wind_speed", row[9]).put("wind_name", row[10]).put("humidity", row[13])
					.put("precipitation_sum", row[14]).put("precipitation_probability", row[15])
					.put("sunrise", row[16]).put("sunset", row[17]));
		}
		return forecast;
	}

	private static String[] rowFor(List<String[]> rows, String part) {
		for (String[] row : rows) {
			if (row[1].equals(part)) {
				return row;
			}
		}
		return null;
	}

	/** The city nearest to a point, by great-circle distance. */
	private String[] nearest(double lat, double lng) {
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (String[] city : cities) {
			double p1 = Math.toRadians(lat), p2 = Math.toRadians(Double.parseDouble(city[4]));
			double dp = p2 - p1, dl = Math.toRadians(Double.parseDouble(city[5]) - lng);
			double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
			if (a < bestDistance) {
				bestDistance = a;
				best = city;
			}
		}
		return best;
	}

	private static String format(String pattern, Date date, TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(zone);
		return format.format(date);
	}

	private void servePhoto(HttpExchange exchange) throws IOException {
		String name = new File(exchange.getRequestURI().getPath()).getName();
		File photo = new File(new File(dataDir, "photos"), name);
		if (!photo.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(photo.toPath());
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		String minVersion = null;
		Set<String> refused = new HashSet<String>();
		File data = new File("stubs/weatherserver");
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--min-version")) {
				minVersion = args[++i];
			} else if (args[i].equals("--refused-serials")) {
				refused.addAll(Arrays.asList(args[++i].split(",")));
			} else if (args[i].equals("--data")) {
				data = new File(args[++i]);
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		start(port, data, minVersion, refused);
		System.out.println("Weather server stand-in on http://127.0.0.1:" + port + "/");
	}
}
