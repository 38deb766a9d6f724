/*
 * Settings for one reported property: id, size and history limits, and timeout.
 */
package net.garsator.agent.configuration;

public interface ReportedPropertyConfiguration {

	String getId();

	int getLimitValueSize();

	int getMaxHistoricalMessages();

	long getTimeoutMessagesMs();
}
