/*
 * Talks to a configuration endpoint: one call asks whether the remote configuration is newer than
 * a given progressive number, and another downloads it as a RemoteConfiguration, which the tests
 * expect to be null when nothing is got.
 */
package net.garsator.message.configuration;

import net.garsator.agent.AgentControl;
import net.garsator.agent.configuration.RemoteConfiguration;
import net.garsator.message.ConfigurationHandler;

public interface GenericConfigurationProvider {

	boolean isTheRemoteConfigurationNewest(AgentControl agentControl, String endpoint, long progressive);

	RemoteConfiguration tryGetConfiguration(AgentControl agentControl, String endpoint,
			ConfigurationHandler configurationManager);
}
