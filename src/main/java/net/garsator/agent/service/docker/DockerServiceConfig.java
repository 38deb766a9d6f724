/*
 * The Docker kind of service; it adds nothing to ConfigService.
 */
package net.garsator.agent.service.docker;

import net.garsator.agent.configuration.ConfigService;

public interface DockerServiceConfig extends ConfigService {
}
