/*
 * Implements GenericUpdateProvider with both methods returning false without reading their
 * arguments. The HTTP and HTTPS update providers inherit this behaviour unchanged.
 */
package net.garsator.message.update;

import net.garsator.agent.update.GenericUpdateProvider;

public class AbstractWebUpdate implements GenericUpdateProvider {

	@Override
	public boolean checkUpdateNeed(String remoteJarCheckSumUrl, String actualAgentCheckSum) {

		return false;
	}

	@Override
	public boolean downloadNewVersionAndCheck(String remoteJarUrl, String remoteJarCheckSumUrl) {

		return false;
	}

}
