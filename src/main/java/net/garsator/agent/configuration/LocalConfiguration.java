/*
 * Supplies the group and the secret that the agent registers with.
 */
package net.garsator.agent.configuration;

public interface LocalConfiguration {

	String getRegistrationGroup();

	String getRegistrationSecret();
}
