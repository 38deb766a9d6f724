/*
 * Carries the agent's registration data (serial number, password, group and crt text) and converts
 * it to and from JSON. It uses the hyphenated key names that a registration server reads.
 * WebRegistrationProvider fills an empty instance through the setters and posts the result of
 * toJson. The JSON constructor is the reverse path.
 */
package net.garsator.message.registration;

import java.util.logging.Logger;

import net.garsator.message.json.JsonObject;

import org.json.JSONObject;

public class RegistrationRequestJson implements RegistrationRequest, JsonObject {

    private static final Logger logger = Logger.getLogger(RegistrationRequestJson.class.getName());

    /**
     * Each field stays null until it is set, and toJson and toString skip null fields.
     */
    private String agentCrt = null;
    private String agentGroup = null;
    private String agentPassword = null;
    private String agentSerialNumber = null;

    public RegistrationRequestJson() {
        logger.finest("empty RegistrationRequest created");
    }

    /**
     * Each field is set only when its key exists. optString converts a non-string value to its
     * text instead of throwing, which is unlike the getString calls in the reply class.
     */
    public RegistrationRequestJson(JSONObject jsonData) {
        if (jsonData.has("agent-serial-number")) {
            this.setAgentSerialNumber(jsonData.optString("agent-serial-number"));
        }
        if (jsonData.has("agent-password")) {
            this.setAgentPassword(jsonData.optString("agent-password"));
        }
        if (jsonData.has("agent-group")) {
            this.setAgentGroup(jsonData.optString("agent-group"));
        }
        if (jsonData.has("agent-crt")) {
            this.setAgentCrt(jsonData.optString("agent-crt"));
        }
    }

    public String getAgentCrt() {
        return agentCrt;
    }

    public String getAgentGroup() {
        return agentGroup;
    }

    public String getAgentPassword() {
        return agentPassword;
    }

    public String getAgentSerialNumber() {
        return agentSerialNumber;
    }

    @Override
    public void setAgentCrt(String agentCrt) {
        this.agentCrt = agentCrt;
    }

    @Override
    public void setAgentGroup(String agentGroup) {
        this.agentGroup = agentGroup;
    }

    @Override
    public void setAgentPassword(String agentPassword) {
        this.agentPassword = agentPassword;
    }

    @Override
    public void setAgentSerialNumber(String agentSerialNumber) {
        this.agentSerialNumber = agentSerialNumber;
    }

    @Override
    public JSONObject toJson() {
        // Uses the same four key names that the JSON constructor reads, so a round trip keeps
        // every set field. Any null field is removed from the output by put.
        JSONObject jsonResult = new JSONObject();
        jsonResult.put("agent-serial-number", this.getAgentSerialNumber());
        jsonResult.put("agent-password", this.getAgentPassword());
        jsonResult.put("agent-group", this.getAgentGroup());
        jsonResult.put("agent-crt", this.getAgentCrt());
        return jsonResult;
    }

    @Override
    public String toString() {
        // The crt text is printed in full, and the group is printed last with no trailing
        // separator.
        StringBuilder builder = new StringBuilder();
        builder.append("RegistrationRequest [");
        if (agentSerialNumber != null) {
            builder.append("agentSerialNumber=");
            builder.append(agentSerialNumber);
            builder.append(", ");
        }
        if (agentPassword != null) {
            // the password is masked, this text ends up in logs
            builder.append("agentPassword=");
            builder.append("****");
            builder.append(", ");
        }
        if (agentCrt != null) {
            builder.append("agentCrt=");
            builder.append(agentCrt);
            builder.append(", ");
        }
        if (agentGroup != null) {
            builder.append("agentGroup=");
            builder.append(agentGroup);
        }
        builder.append("]");
        return builder.toString();
    }

}
