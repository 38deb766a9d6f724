/*
 * Checks the registration messages: a request keeps every field through a round trip via JSON text
 * while its string form masks the password, and a reply is invalid without a certificate or with
 * no configuration endpoints.
 */
package net.garsator.message.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RegistrationMessagesTest {

    @Test
    void requestGoesToJsonAndBackAndMasksThePassword() {
        RegistrationRequestJson request = new RegistrationRequestJson();
        request.setAgentSerialNumber("A1");
        request.setAgentGroup("edge");
        request.setAgentPassword("s3cret");
        request.setAgentCrt("CSR");

        // Parsing the text of toJson, not reusing the object, checks that written field names
        // match what the JSON constructor reads.
        RegistrationRequestJson again = new RegistrationRequestJson(new JSONObject(request.toJson().toString()));
        assertEquals("A1", again.getAgentSerialNumber());
        assertEquals("edge", again.getAgentGroup());
        assertEquals("s3cret", again.getAgentPassword());
        assertEquals("CSR", again.getAgentCrt());
        assertEquals("RegistrationRequest [agentSerialNumber=A1, agentPassword=****, agentCrt=CSR, agentGroup=edge]",
                again.toString());
    }

    @Test
    void replyIsValidOnlyWithCertificateAndEndpoints() throws MalformedURLException {
        RegistrationReplyJson reply = new RegistrationReplyJson(new JSONObject(
                "{\"certificate\": \"CERT\", \"certificate-authority\": \"CA\","
                        + " \"configuration-endpoints\": [\"https://c/config/<!serial-name!>\"]}"));
        assertTrue(reply.isValid());
        assertEquals("CA", reply.getCertificateAuthority());
        assertEquals(List.of("https://c/config/A1"), reply.getConfigurationEndpointsWithReplaceFunction("A1"));

        // The first reply lacks the certificate; the second has one but an empty endpoint list.
        assertFalse(new RegistrationReplyJson(new JSONObject("{\"configuration-endpoints\": [\"https://c\"]}")).isValid());
        assertFalse(new RegistrationReplyJson(new JSONObject("{\"certificate\": \"CERT\", \"configuration-endpoints\": []}")).isValid());
    }
}
