/*
 * A command for a Docker service, with its timeout, stateless flag and the reported properties for
 * its error, output and status.
 */
package net.garsator.agent.service.docker;

import net.garsator.agent.configuration.ReportedPropertyConfiguration;

public interface DockerCommand {

	String[] getCommand();

	ReportedPropertyConfiguration getReportedPropertyStandardError();

	ReportedPropertyConfiguration getReportedPropertyStandardOutput();

	ReportedPropertyConfiguration getReportedPropertyStatus();

	long getTimeout();

	boolean isRunStateless();
}
