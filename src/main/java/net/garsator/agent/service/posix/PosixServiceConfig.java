/*
 * A POSIX service, described by its prepare, run and destroy commands.
 */
package net.garsator.agent.service.posix;

import net.garsator.agent.configuration.ConfigService;

public interface PosixServiceConfig extends ConfigService {

	PosixCommand getDestroyCommand();

	PosixCommand getPrepareCommand();

	PosixCommand getRunCommand();
}
