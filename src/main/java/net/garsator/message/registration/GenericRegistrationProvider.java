/*
 * Registers the agent at an endpoint; the tests expect null when it is refused.
 */
package net.garsator.message.registration;

import net.garsator.agent.AgentControl;
import net.garsator.message.ConfigurationHandler;

public interface GenericRegistrationProvider {

    RegistrationReply tryRegistration(AgentControl agentControl, String endpoint, ConfigurationHandler configurationHandler);
}
