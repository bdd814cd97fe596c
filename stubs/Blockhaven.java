// Stand-in for the Blockhaven server, so that DecaAuthClient runs here: HTTPS on 127.0.0.1:443.
// Start it from the project root: java stubs/Blockhaven.java
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

final class Blockhaven {
	static final Set<String> tokens = new HashSet<>();
	static final List<String> console = new ArrayList<>();
	static final SecureRandom random = new SecureRandom();
	static final Properties accounts = new Properties();

	public static void main(String[] args) throws Exception {
		char[] password = "blockhaven".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(KeyStore.getInstance(new File("stubs/blockhaven.p12"), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		accounts.load(new FileReader("stubs/accounts.properties"));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/yggdrasil/", Blockhaven::handle);
		server.start();
	}

	// A JSON string field, left escaped to echo back as JSON.
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(15);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String token = ("" + exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
		String command = field(body, "command"), reply = null;
		int status = 200;
		if (call.equals("POST authserver/authenticate")) {
			String name = field(body, "username"), pass = field(body, "password");
			if (pass != null && pass.equals(accounts.getProperty("" + name))) {
				StringBuilder issued = new StringBuilder();
				while (issued.length() < 32) {
					issued.append(Character.forDigit(random.nextInt(36), 36));
				}
				tokens.add(issued.toString());
				reply = "{\"accessToken\":\"" + issued + "\",\"name\":\"" + name + "\"}";
			} else {
				status = 403;
			}
		} else if (!call.matches("GET launcher/admin/console|POST launcher/admin/(console/run|logout)")) {
			status = 404;
		} else if (!tokens.contains(token)) {
			status = 401;
		} else if (call.endsWith("logout")) {
			tokens.remove(token);
			status = 204;
		} else if (!call.endsWith("run")) {
			reply = "{\"commands\":[" + String.join(",", console) + "]}";
		} else if (command == null) {
			status = 400;
		} else {
			console.add('"' + command + '"');
			reply = "{\"ran\":\"" + command + "\"}";
		}
		byte[] out = (reply == null ? "{\"error\":" + status + "}" : reply).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
		if (status != 204) {
			exchange.getResponseBody().write(out);
		}
		exchange.close();
	}
}
