/*
 * Connection settings for an SSH service: remote endpoint, port and credentials, a SOCKS proxy
 * with its own credentials, and left and right tunnel collections.
 */
package net.garsator.agent.service.ssh;

import java.util.Collection;

import net.garsator.agent.configuration.ConfigService;

public interface SshServiceConfig extends ConfigService {

	Collection<SshTunnel> getLeftTunnels();

	String getPassword();

	String getRemoteEndpoint();

	int getRemotePort();

	Collection<SshTunnel> getRightTunnels();

	String getSocksProxyHost();

	String getSocksProxyPassword();

	int getSocksProxyPort();

	String getSocksProxyUsername();

	String getSshKey();

	String getUserName();
}
