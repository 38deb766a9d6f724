/*
 * A downloaded configuration: its version serial, checksum, services and volumes, as the Example
 * prints them.
 */
package net.garsator.agent.configuration;

import java.util.Collection;

import net.garsator.agent.storage.VolumeConfig;

public interface RemoteConfiguration {

	String getAgentRemoteConfigCheckSum();

	Collection<ConfigService> getConfigServices();

	String getLastConfigurationSerial();

	Collection<VolumeConfig> getVolumes();
}
