/*
 * A registration answer: whether it is valid, and the configuration endpoints for a serial.
 */
package net.garsator.message.registration;

import java.util.Collection;

public interface RegistrationReply {

    Collection<String> getConfigurationEndpointsWithReplaceFunction(String serialName);

    boolean isValid();
}
