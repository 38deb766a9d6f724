/*
 * Fetches remote configuration over HTTPS for endpoints written with a "trustall:" prefix. It uses
 * a client whose TLS layer accepts any server certificate chain. Both methods strip the prefix and
 * then follow the same flow as the plain HTTP provider: the check parses the body as a progressive
 * number and compares it with the local one, and the fetch parses the body as JSON. getHttpClient
 * builds a new client for each call, and try-with-resources closes it afterwards.
 */
package net.garsator.message.configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import net.garsator.agent.AgentControl;
import net.garsator.agent.configuration.RemoteConfiguration;
import net.garsator.annotation.ConfigurationProvider;
import net.garsator.message.ConfigurationHandler;
import net.garsator.utils.LogUtils;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.ssl.SSLContexts;
import org.json.JSONObject;

@ConfigurationProvider(protocol = "trustall:https")
public class HttpsAcceptAllConfigurationProvider implements GenericConfigurationProvider {
	private static final Logger logger = Logger.getLogger(HttpsAcceptAllConfigurationProvider.class.getName());

	/**
	 * TrustAllStrategy makes the SSL context accept every certificate chain the server presents.
	 * The socket factory and the pooling connection manager carry that context into the returned
	 * client, and the caller owns the client and must close it.
	 */
	private CloseableHttpClient getHttpClient()
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
		final SSLContext sslcontext = SSLContexts.custom()
				.loadTrustMaterial(TrustAllStrategy.INSTANCE)
				.build();

		// Create an SSL Socket Factory that uses the trust-all SSLContext
		final SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
				.setSslContext(sslcontext)
				.build();

		// Create a connection manager with custom configuration.
		final HttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
				.setSSLSocketFactory(sslSocketFactory).build();

		return HttpClients.custom().setConnectionManager(cm).build();
	}

	@Override
	public boolean isTheRemoteConfigurationNewest(AgentControl agentControl, String endpoint, long progressive) {
		try (final CloseableHttpClient httpClient = getHttpClient()) {
			final HttpGet getRequest = new HttpGet(endpoint.replaceFirst("trustall:", ""));
			try (final CloseableHttpResponse response = httpClient.execute(getRequest)) {
				if (response.getCode() == 200) {
					final BufferedReader br = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent()));
					StringBuffer result = new StringBuffer();
					String line = "";
					while ((line = br.readLine()) != null) {
						result.append(line);
					}
					// Line breaks are already dropped here. Any other non-digit text throws
					// NumberFormatException, which ends in the catch and a false result.
					final long remoteProgressive = Long.valueOf(result.toString());
					// A local 0 always requests the remote copy. Otherwise the remote number must
					// be strictly larger: local 3 with remote 4 gives true, and local 3 with
					// remote 3 gives false.
					final boolean isNewest = (progressive == 0L) || (remoteProgressive > progressive);
					if (isNewest)
						logger.info("the remote configuration is required, actual progressive number in configuration is "
								+ progressive + " the remote one is " + remoteProgressive);
					return isNewest;
				}
			}
			// This is reached only after a non-200 status, and it logs the endpoint as given,
			// prefix included.
			logger.warning("error looking remote configuration from " + endpoint);
		} catch (final Exception e) {
			logger.severe(LogUtils.stackTraceToString(e, 8));
		}
		return false;
	}

	@Override
	public RemoteConfiguration tryGetConfiguration(AgentControl agentControl, String endpoint,
			ConfigurationHandler configurationManager) {
		try (final CloseableHttpClient httpClient = getHttpClient()) {
			final HttpGet getRequest = new HttpGet(endpoint.replaceFirst("trustall:", ""));
			// request a json structure
			getRequest.setHeader("Accept", "application/json");
			try (final CloseableHttpResponse response = httpClient.execute(getRequest)) {
				// A non-200 status returns null silently, with no log entry.
				if (response.getCode() != 200)
					return null;
				final BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer result = new StringBuffer();
				String line = "";
				while ((line = br.readLine()) != null) {
					result.append(line);
				}
				// The raw reply is logged at FINE level before parsing, so it stays visible even
				// when the JSONObject constructor then throws and the catch returns null.
				logger.fine("reply: " + result.toString());
				return new RemoteConfigurationJson(new JSONObject(result.toString()));
			}
		} catch (final Exception e) {
			logger.severe(LogUtils.stackTraceToString(e, 8));
		}
		return null;
	}
}
