/*
 * STAND-IN for the controller that agents register with and take their configuration from. The real
 * controller is a server that commands other machines and is not part of this repository; this one
 * only lets the library's providers and the example run against something on this machine. It signs
 * nothing: a registration reply carries the stand-in's own certificate.
 *
 * It listens on localhost over HTTP and HTTPS:
 *   POST /register       202 with a reply when "agent-password" equals the secret, else 403
 *   GET  /config/SERIAL  with "Accept: application/json" the file CONFIG_DIR/SERIAL.json, otherwise
 *                        that file's "version" as plain text; 404 for an unknown serial
 *
 * Start settings (system properties, with their defaults):
 *   standin.http-port (8080), standin.https-port (8443), standin.secret (agent-secret),
 *   standin.config-dir (stubs/config), standin.keystore (target/standin/localhost.p12, password
 *   changeit, made with keytool when missing), standin.endpoints (comma separated configuration
 *   endpoints, by default one each for http, https and trustall:https on the ports above).
 */

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

public class ControllerStandIn {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private final String secret;
	private final Path configDir;
	private final String certificatePem;
	private final List<String> endpoints;

	ControllerStandIn(String secret, Path configDir, String certificatePem, List<String> endpoints) {
		this.secret = secret;
		this.configDir = configDir;
		this.certificatePem = certificatePem;
		this.endpoints = endpoints;
	}

	public static void main(String[] args) throws Exception {
		int httpPort = Integer.getInteger("standin.http-port", 8080);
		int httpsPort = Integer.getInteger("standin.https-port", 8443);
		Path keystorePath = Path.of(System.getProperty("standin.keystore", "target/standin/localhost.p12"));
		String endpoints = System.getProperty("standin.endpoints", "http://localhost:" + httpPort + "/config/<!serial-name!>,"
				+ "https://localhost:" + httpsPort + "/config/<!serial-name!>,"
				+ "trustall:https://localhost:" + httpsPort + "/config/<!serial-name!>");

		if (Files.notExists(keystorePath)) {
			Files.createDirectories(keystorePath.toAbsolutePath().getParent());
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
					"-keystore", keystorePath.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + keystorePath);
			}
		}
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystorePath)) {
			keystore.load(in, PASSWORD);
		}
		String pem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keystore.getCertificate("localhost").getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keystore, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		ControllerStandIn controller = new ControllerStandIn(System.getProperty("standin.secret", "agent-secret"),
				Path.of(System.getProperty("standin.config-dir", "stubs/config")), pem, List.of(endpoints.split(",")));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : List.of(http, https)) {
			server.createContext("/", controller::handle);
			server.start();
		}
		System.out.println("controller stand-in on http://localhost:" + httpPort + " and https://localhost:" + httpsPort
				+ ", configurations from " + controller.configDir.toAbsolutePath() + ", certificate in " + keystorePath);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int code = 404;
		String type = "text/plain";
		String body = "";
		if (exchange.getRequestMethod().equals("POST") && path.equals("/register")) {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			code = 403;
			if (secret.equals(request.optString("agent-password", null))) {
				code = 202;
				type = "application/json";
				body = new JSONObject().put("certificate", certificatePem).put("certificate-authority", certificatePem)
						.put("configuration-endpoints", endpoints).toString();
			}
			System.out.println("registration of " + request.optString("agent-serial-number") + " in group "
					+ request.optString("agent-group") + " -> " + code);
		} else if (exchange.getRequestMethod().equals("GET") && path.matches("/config/[\\w.-]+")) {
			Path file = configDir.resolve(path.substring("/config/".length()) + ".json");
			if (Files.isRegularFile(file)) {
				code = 200;
				body = Files.readString(file);
				String accept = exchange.getRequestHeaders().getFirst("Accept");
				if (accept != null && accept.contains("application/json")) {
					type = "application/json";
				} else {
					body = new JSONObject(body).get("version").toString();
				}
			}
			System.out.println("GET " + path + " (" + type + ") -> " + code);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (var out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
