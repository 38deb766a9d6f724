/*
 * A POSIX service command: arguments, environment and volume maps, timeout, stateless flag, and
 * the reported properties for its error, output and status.
 */
package net.garsator.agent.service.posix;

import java.util.Map;

import net.garsator.agent.configuration.ReportedPropertyConfiguration;

public interface PosixCommand {

	String[] getCommand();

	Map<String, String> getEnviroments();

	ReportedPropertyConfiguration getReportedPropertyStandardError();

	ReportedPropertyConfiguration getReportedPropertyStandardOutput();

	ReportedPropertyConfiguration getReportedPropertyStatus();

	long getTimeout();

	Map<String, String> getVolumes();

	boolean isRunStateless();
}
