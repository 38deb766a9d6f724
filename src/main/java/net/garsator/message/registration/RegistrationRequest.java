/*
 * The fields of a registration request: certificate request, group, password and serial number.
 */
package net.garsator.message.registration;

public interface RegistrationRequest {

    void setAgentCrt(String agentCrt);

    void setAgentGroup(String agentGroup);

    void setAgentPassword(String agentPassword);

    void setAgentSerialNumber(String agentSerialNumber);
}
