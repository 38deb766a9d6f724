/*
 * Holds the reply to an agent registration: a certificate, an optional certificate authority and
 * the set of configuration endpoint URLs. fromJson fills the fields from the server's JSON,
 * reading only the keys that are present. toJson writes the same keys back out. isValid tells a
 * caller whether the reply can be used. getConfigurationEndpointsWithReplaceFunction turns
 * endpoint templates into concrete URLs for one agent.
 */
package net.garsator.message.registration;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import net.garsator.message.json.JsonObject;
import net.garsator.utils.LogUtils;

import org.json.JSONObject;

public class RegistrationReplyJson implements RegistrationReply, JsonObject {

    private static final Logger logger = Logger.getLogger(RegistrationReplyJson.class.getName());

    /**
     * All three fields stay null until a setter or fromJson assigns them, and isValid and toString
     * depend on that null state.
     */
    private String certificate = null;
    private String certificateAuthority = null;
    private Collection<String> configurationEndpoints = null;

    public RegistrationReplyJson() {
        logger.finest("empty RegistrationReply created");
    }

    public RegistrationReplyJson(JSONObject jsonData) throws MalformedURLException {
        this.fromJson(jsonData);
    }

    /**
     * A key that is absent leaves its field unchanged. A value that is not a string makes
     * getString throw a JSONException, which this method does not catch.
     */
    public void fromJson(JSONObject jsonReply) throws MalformedURLException {
        logger.finest("elaborate json reply -> " + jsonReply.toString(2));
        if (jsonReply.has("certificate")) {
            this.setCertificate(jsonReply.getString("certificate"));
        }
        if (jsonReply.has("certificate-authority")) {
            this.setCertificateAuthority(jsonReply.getString("certificate-authority"));
        }
        if (jsonReply.has("configuration-endpoints")) {
            // A fresh HashSet replaces any earlier endpoints, so duplicate URLs collapse into one
            // and the server's order is not kept.
            this.setConfigurationEndpoints(new HashSet<>());
            for (Object value : jsonReply.getJSONArray("configuration-endpoints").toList()) {
                try {
                    logger.finest("add configuration endpoint -> " + value.toString());
                    // Each array element is stored as its toString text, so a number or a nested
                    // object is kept as a string rather than rejected.
                    this.configurationEndpoints.add(value.toString());
                } catch (Exception e) {
                    logger.severe("malformed endpoint " + value.toString() + " -> " + LogUtils.stackTraceToString(e, 8));
                }
            }
        }
    }

    public String getCertificate() {
        return certificate;
    }

    public String getCertificateAuthority() {
        return certificateAuthority;
    }

    public Collection<String> getConfigurationEndpoints() {
        return configurationEndpoints;
    }

    /**
     * Every occurrence of the placeholder is replaced, for example "a/<!serial-name!>/cfg" with
     * "X1" gives "a/X1/cfg". The endpoints must already be set, because a null collection makes
     * the loop throw.
     */
    public Collection<String> getConfigurationEndpointsWithReplaceFunction(String serialName) {
        List<String> listReply=new ArrayList<String>();
        for (String url : this.configurationEndpoints) {
            listReply.add(url.replace("<!serial-name!>", serialName));
        }
        return listReply;
    }

    /**
     * A reply needs a certificate and at least one endpoint. The certificate authority is
     * optional.
     */
    public boolean isValid() {
        return certificate != null && configurationEndpoints != null && configurationEndpoints.isEmpty() == false;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public void setCertificateAuthority(String certificateAuthority) {
        this.certificateAuthority = certificateAuthority;
    }

    public void setConfigurationEndpoints(Collection<String> configurationEndpoints) {
        this.configurationEndpoints = configurationEndpoints;
    }

    @Override
    public JSONObject toJson() {
        // org.json's put removes the key when the value is null, so unset fields are left out, and
        // the endpoint collection is written as a JSON array.
        JSONObject jsonResult = new JSONObject();
        jsonResult.put("certificate", this.getCertificate());
        jsonResult.put("certificate-authority", this.getCertificateAuthority());
        jsonResult.put("configuration-endpoints", this.getConfigurationEndpoints());
        return jsonResult;
    }

    @Override
    public String toString() {
        // Only the non-null fields are printed, each followed by a comma separator except the last
        // field.
        StringBuilder builder = new StringBuilder();
        builder.append("RegistrationReplyJson [");
        if (certificate != null) {
            builder.append("certificate=");
            builder.append(certificate);
            builder.append(", ");
        }
        if (certificateAuthority != null) {
            builder.append("certificateAuthority=");
            builder.append(certificateAuthority);
            builder.append(", ");
        }
        if (configurationEndpoints != null) {
            builder.append("configurationEndpoints=");
            builder.append(configurationEndpoints);
        }
        builder.append("]");
        return builder.toString();
    }
}
