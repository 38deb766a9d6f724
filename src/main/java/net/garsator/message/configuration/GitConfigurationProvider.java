/*
 * Registers the provider for the "git" protocol. Its check always answers that no newer remote
 * configuration exists, and its fetch always returns null, so a caller gets neither an update
 * signal nor a configuration.
 */
package net.garsator.message.configuration;

import net.garsator.agent.AgentControl;
import net.garsator.agent.configuration.RemoteConfiguration;
import net.garsator.annotation.ConfigurationProvider;
import net.garsator.message.ConfigurationHandler;

@ConfigurationProvider(protocol = "git")
public class GitConfigurationProvider implements GenericConfigurationProvider {

	@Override
	public boolean isTheRemoteConfigurationNewest(AgentControl agentControl, String endpoint, long progressive) {
		return false;
	}

	@Override
	public RemoteConfiguration tryGetConfiguration(AgentControl agentControl, String endpoint,
			ConfigurationHandler configurationManager) {
		return null;
	}

}
