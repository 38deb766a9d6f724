package net.garsator.agent.service.ssh;

/**
 * One tunnel: the local end and the remote end.
 */
public interface SshTunnel {

	String getLocalHost();

	int getLocalPort();

	String getRemoteHost();

	int getRemotePort();
}
