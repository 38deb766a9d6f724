/*
 * Reports which of three kinds, Docker, POSIX or SSH, a service is.
 */
package net.garsator.agent.configuration;

public interface ConfigService {

	enum ServiceType {
		DOCKER, POSIX, SSH
	}

	ServiceType getServiceType();
}
