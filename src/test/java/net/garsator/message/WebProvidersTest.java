/*
 * Plays the controller on the loopback address with an HTTP server and an HTTPS server that uses a
 * freshly generated self-signed certificate. Both servers share one handler: /register accepts or
 * refuses by password, and /config/A1 returns version 5 either as plain text or as JSON. The tests
 * run the registration and configuration providers against these servers and check the fields they
 * send, how they treat each status, how they compare versions, and that strict HTTPS fails where
 * trust-all succeeds. A raw-socket helper then serves single responses to check that every
 * provider call closes its connection.
 */
package net.garsator.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.garsator.agent.configuration.LocalConfiguration;
import net.garsator.message.configuration.GenericConfigurationProvider;
import net.garsator.message.configuration.HttpConfigurationProvider;
import net.garsator.message.configuration.HttpsAcceptAllConfigurationProvider;
import net.garsator.message.configuration.HttpsConfigurationProvider;
import net.garsator.message.configuration.RemoteConfigurationJson;
import net.garsator.message.registration.HttpRegistrationProvider;
import net.garsator.message.registration.HttpsAcceptAllRegistrationProvider;
import net.garsator.message.registration.HttpsRegistrationProvider;
import net.garsator.message.registration.RegistrationReply;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Registration, the newer check and the download against a controller started here on localhost,
 * over HTTP and over HTTPS with a self-signed certificate.
 */
class WebProvidersTest {

	@TempDir
	static Path keys;
	static HttpServer http;
	static HttpsServer https;
	/**
	 * Set by the handler on each /register request and read by a test after its call returns; the
	 * handler stores it before it answers, so it holds the latest request.
	 */
	static JSONObject received;
	/**
	 * Kept after setup so closesItsConnection can open a TLS server socket with the same
	 * self-signed key.
	 */
	static SSLContext tls;

	@BeforeAll
	static void startController() throws Exception {
		String keystore = keys.resolve("localhost.p12").toString();
		// The keytool of the running JDK creates a key pair and a self-signed certificate for
		// localhost, with localhost also as a DNS alternative name, so the host name in the test
		// URLs matches the certificate. A nonzero exit status fails the setup before any server
		// starts.
		assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
				"SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "changeit")
				.start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(keystore))) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key is read with the store password, because keytool gives a PKCS12 key the same
		// password as its store.
		keyManagers.init(store, "changeit".toCharArray());
		tls = SSLContext.getInstance("TLS");
		// Only server keys are given; null trust managers and a null random source make TLS use
		// its defaults.
		tls.init(keyManagers.getKeyManagers(), null, null);

		// Port 0 lets the system pick a free port, which url() reads back from the server address;
		// a backlog of 0 takes the system default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Without a configurator the HTTPS server has no SSLContext to serve TLS with.
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : List.of(http, https)) {
			// The "/" context catches every path, so both servers send all requests to answer.
			server.createContext("/", WebProvidersTest::answer);
			server.start();
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		// Any path other than the two below gets 404 with an empty body, for example /config/B2.
		int code = 404;
		String body = "";
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/register")) {
			received = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Only the password "right" gets 202; any other gets 403, with the same body in both
			// cases. The tests expect null from a 403.
			code = received.getString("agent-password").equals("right") ? 202 : 403;
			body = "{\"certificate\": \"CERT\", \"configuration-endpoints\": [\"http://c/config/<!serial-name!>\"]}";
		} else if (path.equals("/config/A1")) {
			code = 200;
			String accept = exchange.getRequestHeaders().getFirst("Accept");
			// With Accept application/json the body is a JSON configuration with version 5 and one
			// POSIX service; otherwise it is the bare text 5. Both forms carry version 5, which
			// the tests compare progressives against.
			body = "application/json".equals(accept) ? "{\"version\": \"5\", \"services\": [{\"type\": \"POSIX\"}]}" : "5";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not characters; for an empty body 0 is passed, which
		// HttpExchange takes as a chunked response that ends with no bytes.
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		// Closing the exchange completes the response and frees the connection for the server.
		exchange.close();
	}

	@AfterAll
	static void stopController() {
		// A delay of 0 stops each server at once, without waiting for open exchanges.
		http.stop(0);
		https.stop(0);
	}

	private static String url(String scheme, String path) {
		HttpServer server = scheme.endsWith("https") ? https : http;
		return scheme + "://localhost:" + server.getAddress().getPort() + path;
	}

	/**
	 * Every field is fixed except the secret, which decides between the 202 and 403 answers.
	 */
	private static ConfigurationHandler agent(String secret) {
		LocalConfiguration local = new LocalConfiguration() {
			public String getRegistrationGroup() {
				return "edge";
			}

			public String getRegistrationSecret() {
				return secret;
			}
		};
		return new ConfigurationHandler() {
			public String getSerialName() {
				return "A1";
			}

			public LocalConfiguration getLocalConfiguration() {
				return local;
			}

			public String getCrtRequest() {
				return "CSR";
			}
		};
	}

	@Test
	void registrationPostsTheHandlersFieldsAndReadsA202() {
		// A null agent is passed: the provider must register without one.
		RegistrationReply reply = new HttpRegistrationProvider().tryRegistration(null, url("http", "/register"), agent("right"));

		assertTrue(reply.isValid());
		assertEquals(List.of("http://c/config/A1"), reply.getConfigurationEndpointsWithReplaceFunction("A1"));
		// These assertions show the JSON key the provider sends for each of the handler's four
		// fields.
		assertEquals("A1", received.getString("agent-serial-number"));
		assertEquals("edge", received.getString("agent-group"));
		assertEquals("right", received.getString("agent-password"));
		assertEquals("CSR", received.getString("agent-crt"));

		// The same endpoint and handler with the password "wrong" gets 403, and the provider
		// answers null.
		assertNull(new HttpRegistrationProvider().tryRegistration(null, url("http", "/register"), agent("wrong")));
	}

	@Test
	void trustAllAcceptsASelfSignedCertificateAndStrictHttpsRefusesIt() {
		// Registration, the newer check (4 is below 5) and the download all go through with the
		// trust-all scheme, despite the self-signed certificate.
		assertTrue(new HttpsAcceptAllRegistrationProvider()
				.tryRegistration(null, url("trustall:https", "/register"), agent("right")).isValid());
		assertTrue(new HttpsAcceptAllConfigurationProvider().isTheRemoteConfigurationNewest(null,
				url("trustall:https", "/config/A1"), 4));
		assertEquals("5", new HttpsAcceptAllConfigurationProvider()
				.tryGetConfiguration(null, url("trustall:https", "/config/A1"), null).getLastConfigurationSerial());

		// The same server under the plain https scheme fails each call, null, false and null,
		// because the self-signed certificate is not in the JVM's default trust store.
		assertNull(new HttpsRegistrationProvider().tryRegistration(null, url("https", "/register"), agent("right")));
		assertFalse(new HttpsConfigurationProvider().isTheRemoteConfigurationNewest(null, url("https", "/config/A1"), 0));
		assertNull(new HttpsConfigurationProvider().tryGetConfiguration(null, url("https", "/config/A1"), null));
	}

	@Test
	void remoteIsNewerForZeroOrALowerProgressiveOnly() {
		HttpConfigurationProvider provider = new HttpConfigurationProvider();
		// Remote version 5 against progressives 0, 4 and 5: true for the two lower ones, false for
		// the equal one. B2 gets a 404 and also answers false.
		assertTrue(provider.isTheRemoteConfigurationNewest(null, url("http", "/config/A1"), 0));
		assertTrue(provider.isTheRemoteConfigurationNewest(null, url("http", "/config/A1"), 4));
		assertFalse(provider.isTheRemoteConfigurationNewest(null, url("http", "/config/A1"), 5));
		assertFalse(provider.isTheRemoteConfigurationNewest(null, url("http", "/config/B2"), 0));
	}

	@Test
	void downloadIsParsedAndANon200GivesNull() {
		HttpConfigurationProvider provider = new HttpConfigurationProvider();
		// assertInstanceOf returns its argument already cast, so the parsed fields can be read
		// directly.
		RemoteConfigurationJson configuration = assertInstanceOf(RemoteConfigurationJson.class,
				provider.tryGetConfiguration(null, url("http", "/config/A1"), agent("right")));
		assertEquals("5", configuration.getLastConfigurationSerial());
		// The service type comes from the "type" field of the JSON served for /config/A1.
		assertEquals("POSIX", configuration.getConfigServices().iterator().next().getServiceType().toString());

		// A 404 on the download gives null rather than an exception.
		assertNull(provider.tryGetConfiguration(null, url("http", "/config/B2"), agent("right")));
	}

	/**
	 * Answers one request on a socket of its own with the status and body given, then tells whether
	 * the client has closed that connection once its call returned.
	 */
	private static boolean closesItsConnection(boolean secure, String status, String body, IntConsumer call)
			throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 and a backlog of 1 give one free loopback port for a single client. A secure
		// socket uses the test's self-signed key, so only a trust-all provider can complete its
		// handshake.
		try (ServerSocket server = secure ? tls.getServerSocketFactory().createServerSocket(0, 1, loopback)
				: new ServerSocket(0, 1, loopback)) {
			// accept gives up after 5 seconds, so a provider that never connects fails the test
			// instead of hanging it.
			server.setSoTimeout(5000);
			// The provider call blocks until it has its response, so it runs on another thread
			// while this one serves; it receives the chosen port to build its endpoint.
			CompletableFuture<Void> client = CompletableFuture.runAsync(() -> call.accept(server.getLocalPort()));
			try (Socket socket = server.accept()) {
				// The 2-second read timeout is what later tells an open connection apart from a
				// closed one.
				socket.setSoTimeout(2000);
				InputStream in = socket.getInputStream();
				StringBuilder head = new StringBuilder();
				// Reads one byte at a time until the blank line ending the headers, or until the
				// stream ends.
				for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0;) {
					head.append((char) c);
				}
				Matcher length = Pattern.compile("(?i)content-length: (\\d+)").matcher(head);
				// The request body is drained so the client's write completes. For example,
				// "Content-Length: 57" reads 57 bytes; with no such header nothing is read.
				in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
				// Content-Length counts characters, which equals the UTF-8 byte count because
				// every body passed in is ASCII.
				socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length()
						+ "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
				// Waits for the provider call to return; an exception thrown inside it comes out
				// here wrapped in ExecutionException.
				client.get();
				try {
					// End of stream, -1, means the client closed its side; any data read instead
					// counts as still open.
					return in.read() == -1;
				} catch (SocketTimeoutException stillOpen) {
					// No byte and no close within 2 seconds: the client kept the connection open.
					return false;
				} catch (IOException closed) {
					// Other read errors, such as a reset connection, also mean the client has
					// closed it.
					return true;
				}
			}
		}
	}

	@Test
	void everyProviderCallClosesItsConnection() throws Exception {
		// Minimal bodies: a reply with one endpoint, and a configuration holding only its version.
		String reply = "{\"certificate\": \"CERT\", \"configuration-endpoints\": [\"http://c/config\"]}";
		String configuration = "{\"version\": \"5\"}";
		// Covers both answers a registration can get, 202 and 403, over plain HTTP, then the 202
		// over TLS with the trust-all provider.
		assertTrue(closesItsConnection(false, "202 Accepted", reply, port -> new HttpRegistrationProvider()
				.tryRegistration(null, "http://localhost:" + port + "/register", agent("right"))));
		assertTrue(closesItsConnection(false, "403 Forbidden", "", port -> new HttpRegistrationProvider()
				.tryRegistration(null, "http://localhost:" + port + "/register", agent("wrong"))));
		assertTrue(closesItsConnection(true, "202 Accepted", reply, port -> new HttpsAcceptAllRegistrationProvider()
				.tryRegistration(null, "trustall:https://localhost:" + port + "/register", agent("right"))));

		// The strict https provider is asked over http: the self-signed certificate is not in the JVM's
		// trust store, and its client closes the same way whatever the scheme.
		List<GenericConfigurationProvider> providers = List.of(new HttpConfigurationProvider(),
				new HttpsConfigurationProvider(), new HttpsAcceptAllConfigurationProvider());
		for (GenericConfigurationProvider provider : providers) {
			// Only the trust-all provider gets a TLS socket; the other two are served plain HTTP.
			boolean secure = provider instanceof HttpsAcceptAllConfigurationProvider;
			// %d is filled with the port only once the helper has opened its socket.
			String endpoint = (secure ? "trustall:https" : "http") + "://localhost:%d/config/A1";
			String name = provider.getClass().getSimpleName();
			// Each provider gets three calls, the newer check, a successful download and a 404
			// download, each on a new socket; the class name labels any failing assertion.
			assertTrue(closesItsConnection(secure, "200 OK", "5",
					port -> provider.isTheRemoteConfigurationNewest(null, endpoint.formatted(port), 4)), name);
			assertTrue(closesItsConnection(secure, "200 OK", configuration,
					port -> provider.tryGetConfiguration(null, endpoint.formatted(port), null)), name);
			assertTrue(closesItsConnection(secure, "404 Not Found", "",
					port -> provider.tryGetConfiguration(null, endpoint.formatted(port), null)), name);
		}
	}
}
