import static org.junit.Assert.*;

import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import java.util.*;
import org.junit.*;

// Runs the client as its callers do, against the Blockhaven stand-in in stubs/.
public final class DecaAuthClientTest {
	static final String API = "https://blockhaven.example/api/yggdrasil/";
	static final String AUTH = API + "authserver/authenticate";
	static final String CONSOLE = API + "launcher/admin/console";
	static final String LOGIN = "{\"username\":\"steve\",\"password\":\"creeper\"}";
	static Process server;

	@BeforeClass
	public static void start() throws Exception {
		server = new ProcessBuilder("java", "stubs/Blockhaven.java").inheritIO().start();
		for (int tries = 0; tries < 100; tries++) {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	// Exit code, stdout and stderr of one client run.
	static String[] run(String stdin, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("java", "@stubs/client.args", "-cp", "target/classes", "DecaAuthClient"));
		command.addAll(List.of(args));
		Path input = Files.createTempFile("stdin", null);
		Files.writeString(input, stdin);
		Process process = new ProcessBuilder(command).redirectInput(input.toFile()).start();
		String out = new String(process.getInputStream().readAllBytes());
		String err = new String(process.getErrorStream().readAllBytes()).trim();
		return new String[] {String.valueOf(process.waitFor()), out, err};
	}

	static String token() throws Exception {
		return run(LOGIN, AUTH)[1].replaceAll(".*\"accessToken\":\"(\\w+)\".*", "$1");
	}

	@Test
	public void signIn() throws Exception {
		String[] good = run(LOGIN, AUTH);
		assertEquals("0", good[0]);
		assertTrue(good[1].matches(".*\"accessToken\":\"\\w{32}\".*"));
		String[] bad = run(LOGIN.replace("creeper", "wrong"), AUTH);
		assertEquals("2", bad[0]);
		assertEquals("Blockhaven HTTP 403", bad[2]);
	}

	@Test
	public void adminJobs() throws Exception {
		String token = token() + "\n";
		assertEquals("0", run(token + "{\"command\":\"say hi\"}", CONSOLE + "/run")[0]);
		assertEquals("0", run(token + "{\"command\":\"list\"}", CONSOLE + "/run")[0]);
		assertEquals("{\"commands\":[\"say hi\",\"list\"]}", run(token, CONSOLE, "GET")[1]);
		assertEquals("{}", run(token, API + "launcher/admin/logout", "POST")[1]);
	}

	@Test
	public void rejectsEndpoints() throws Exception {
		String[][] calls = {{}, {AUTH, "POST", "x"}, {AUTH.replace("https", "http")},
			{AUTH.replace("blockhaven.example", "example.org")}, {AUTH + "?a=1"},
			{AUTH.replace(".example", ".example:8443")}, {AUTH, "GET"}, {API + "other"}};
		for (String[] args : calls) {
			String[] result = run(LOGIN, args);
			assertEquals("1", result[0]);
			assertEquals("Blockhaven request: IOException", result[2]);
		}
	}

	@Test
	public void rejectsTokenLine() throws Exception {
		assertEquals("1", run(token(), CONSOLE, "GET")[0]);
		assertEquals("1", run("short\n", CONSOLE, "GET")[0]);
	}

	@Test
	public void readLimit() throws Exception {
		assertEquals(5, DecaAuthClient.read(new ByteArrayInputStream(new byte[5]), 5).length);
		assertThrows(IOException.class, () -> DecaAuthClient.read(new ByteArrayInputStream(new byte[6]), 5));
	}
}
