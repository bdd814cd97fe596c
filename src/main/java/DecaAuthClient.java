import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public final class DecaAuthClient {
	static byte[] read(InputStream in, int maxBytes) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] data = new byte[4096];
		int read;

		while ((read = in.read(data)) != -1) {
			// Checked before writing, so the buffer never exceeds maxBytes; exactly maxBytes is
			// accepted.
			if (buffer.size() + read > maxBytes) {
				throw new IOException("Response too large");
			}
			buffer.write(data, 0, read);
		}

		return buffer.toByteArray();
	}

	public static void main(String[] args) {
		try {
			if (args.length < 1 || args.length > 2) {
				throw new IOException("Invalid endpoint");
			}

			URL url = new URL(args[0]);
			String method = args.length == 2 ? args[1] : "POST";
			// && binds tighter than ||, so this rejects a host matching neither name; port -1
			// means no explicit port, i.e. the HTTPS default.
			if (!"https".equals(url.getProtocol())
				|| !"203.0.113.10".equals(url.getHost())
				&& !"blockhaven.example".equals(url.getHost())
				|| url.getUserInfo() != null
				|| url.getQuery() != null
				|| url.getRef() != null
				|| url.getPort() != -1 && url.getPort() != 443) {
				throw new IOException("Invalid endpoint");
			}

			String path = url.getPath();
			boolean auth = "/api/yggdrasil/authserver/authenticate".equals(path)
				&& "POST".equals(method);
			boolean admin = "/api/yggdrasil/launcher/admin/console".equals(path) && "GET".equals(method)
				|| ("/api/yggdrasil/launcher/admin/console/run".equals(path)
				|| "/api/yggdrasil/launcher/admin/logout".equals(path)) && "POST".equals(method);
			if (!auth && !admin) {
				throw new IOException("Invalid endpoint");
			}

			byte[] body = read(System.in, 16 * 1024);
			String bearer = null;
			if (admin) {
				// Admin requests carry the bearer token on the first line of stdin, followed by the body.
				int index = 0;
				while (index < body.length && body[index] != '\n') {
					index++;
				}
				// No newline means no token line, even when stdin holds only a token.
				if (index == body.length) {
					throw new IOException("Missing admin token");
				}
				bearer = new String(body, 0, index, StandardCharsets.US_ASCII);
				if (!bearer.matches("[A-Za-z0-9_-]{20,256}")) {
					throw new IOException("Invalid admin token");
				}
				// Drops the token and its newline; what remains may be empty.
				body = Arrays.copyOfRange(body, index + 1, body.length);
			}
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(admin ? 7000 : 15000);
			connection.setReadTimeout(admin ? 7000 : 15000);
			// Not following redirects keeps the request on the host checked above.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod(method);
			if (bearer != null) {
				connection.setRequestProperty("Authorization", "Bearer " + bearer);
			}

			// An empty body sends no payload and no Content-Type.
			if ("POST".equals(method) && body.length > 0) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}

			int status = connection.getResponseCode();
			// 204 has no body, so "{}" is written to keep stdout JSON.
			if (status == 204) {
				System.out.write("{}".getBytes(StandardCharsets.UTF_8));
				connection.disconnect();
				return;
			}
			if (status != 200) {
				System.err.println("Blockhaven HTTP " + status);
				// Exit 2 marks an HTTP status failure; exit 1 marks any exception.
				System.exit(2);
			}

			try (InputStream in = connection.getInputStream()) {
				System.out.write(read(in, 512 * 1024));
			}
			connection.disconnect();
		} catch (Exception exception) {
			System.err.println("Blockhaven request: " + exception.getClass().getSimpleName());
			System.exit(1);
		}
	}
}
