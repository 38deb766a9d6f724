/*
 * Decides from a remote checksum whether an update is needed, and fetches it.
 */
package net.garsator.agent.update;

public interface GenericUpdateProvider {

	boolean checkUpdateNeed(String remoteJarCheckSumUrl, String actualAgentCheckSum);

	boolean downloadNewVersionAndCheck(String remoteJarUrl, String remoteJarCheckSumUrl);
}
