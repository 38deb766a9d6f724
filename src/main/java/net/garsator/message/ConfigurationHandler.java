package net.garsator.message;

import net.garsator.agent.configuration.LocalConfiguration;

/**
 * What the agent hands in to the registration and configuration providers.
 */
public interface ConfigurationHandler {

	String getSerialName();

	LocalConfiguration getLocalConfiguration();

	String getCrtRequest();
}
