/*
 * Registers an agent by posting its registration request as JSON to an endpoint and turning an
 * accepted reply into a RegistrationReplyJson. tryRegistration first drops a "trustall:" marker
 * when the flag is set. It then builds a new HTTP client for this call through getHttpClient and
 * fills the request body from the ConfigurationHandler through getRegistrationRequest. Any failure
 * is logged and the method returns null, so callers can try the next endpoint.
 */
package net.garsator.message.registration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import net.garsator.agent.AgentControl;
import net.garsator.message.ConfigurationHandler;
import net.garsator.utils.LogUtils;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.ssl.SSLContexts;
import org.json.JSONObject;

public class WebRegistrationProvider implements GenericRegistrationProvider {

    private static final Logger logger = Logger.getLogger(WebRegistrationProvider.class.getName());

    /**
     * This flag controls both the client that is built and whether the "trustall:" marker is
     * removed from the endpoint, so both behaviours follow it together.
     */
    private boolean trustAllCertificate = false;

    // -------------------------------------------------------------------------------------
    // private
    // -------------------------------------------------------------------------------------
    private CloseableHttpClient getHttpClient() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        // The trust-all path loads TrustAllStrategy into the SSL context, so the client accepts
        // any server certificate chain.
        if (this.trustAllCertificate) {
            SSLContext sslcontext = SSLContexts
                    .custom()
                    .loadTrustMaterial(TrustAllStrategy.INSTANCE)
                    .build();

            SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
                    .setSslContext(sslcontext)
                    .build();

            // The custom socket factory takes effect only through a connection manager, which is
            // why a pooling manager is built and then passed to the client.
            HttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                    .setSSLSocketFactory(sslSocketFactory)
                    .build();

            return HttpClients.custom()
                    .setConnectionManager(cm)
                    .build();
        } else {
            // The default client uses the platform's standard trust store for https endpoints.
            return HttpClientBuilder.create().build();
        }
    }
        /**
         * Takes the serial name, the registration group, the registration secret as the password,
         * and the crt request from the configuration handler. The request is logged through
         * toString, which masks the password.
         */
        private RegistrationRequest getRegistrationRequest(ConfigurationHandler configurationManager) {
        RegistrationRequest registrationRequest = new RegistrationRequestJson();
        registrationRequest.setAgentSerialNumber(configurationManager.getSerialName());
        registrationRequest.setAgentGroup(configurationManager.getLocalConfiguration().getRegistrationGroup());
        registrationRequest.setAgentPassword(configurationManager.getLocalConfiguration().getRegistrationSecret());
        registrationRequest.setAgentCrt(configurationManager.getCrtRequest());
        logger.fine("registration request " + registrationRequest);
        return registrationRequest;
    }

    // -------------------------------------------------------------------------------------
    // public
    // -------------------------------------------------------------------------------------
    
    public boolean isTrustAllCertificate() {
        return this.trustAllCertificate;
    }

    public void setTrustAllCertificate(boolean trustAllCertificate) {
        this.trustAllCertificate = trustAllCertificate;
    }

    public RegistrationReply tryRegistration(AgentControl agentControl, String originalEndpoint, ConfigurationHandler configurationManager) {
        String endpoint = originalEndpoint;
        // replaceFirst removes the first "trustall:" found anywhere in the string, so
        // "trustall:https:…" becomes "https:…". The pattern contains no regex metacharacters.
        if (this.trustAllCertificate) {
            endpoint = originalEndpoint.replaceFirst("trustall:", "");
        }
        // A new client is built for every attempt and closed when the try block ends.
        try (CloseableHttpClient httpClient = this.getHttpClient()) {
            HttpPost postRequest = new HttpPost(endpoint);
            postRequest.setHeader("Accept", "application/json");
            postRequest.setHeader("Content-type", "application/json");
            
            // The cast holds because getRegistrationRequest always builds a
            // RegistrationRequestJson.
            StringEntity stringEntity = new StringEntity(((RegistrationRequestJson) getRegistrationRequest(configurationManager)).toJson().toString());
            postRequest.setEntity(stringEntity);

            try (CloseableHttpResponse response = httpClient.execute(postRequest)) {
                logger.fine("try registration to " + endpoint + " -> " + response.getCode());
                // Only 202 counts as success. Any other status, including 200, is logged and the
                // method falls through to return null.
                if (response.getCode() == 202) {
                    // The stream is decoded with the platform default charset. Lines are joined
                    // without separators, which JSON parsing allows because line breaks are only
                    // whitespace between tokens.
                    BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

                    StringBuffer result = new StringBuffer();
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                    RegistrationReplyJson registrationReply = new RegistrationReplyJson();
                    // A body that is not valid JSON throws JSONException. This is a runtime
                    // exception, so the catch below does not handle it.
                    registrationReply.fromJson(new JSONObject(result.toString()));
                    return registrationReply;
                } else {
                    logger.info("failed registration to " + endpoint + " with code " + response.getCode());
                }
            }
        } catch (IOException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException ex) {
        // Network, TLS setup and MalformedURLException failures (the last is an IOException) end
        // up here. They are logged with an 8-level stack trace, and the method then returns null.
        logger.warning("in registration " + LogUtils.stackTraceToString(ex, 8));
        }
        // A null result means no usable reply came from this endpoint.
        return null;
    }

}
