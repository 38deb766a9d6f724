/*
 * Names a volume and the remote target that backs it.
 */
package net.garsator.agent.storage;

public interface VolumeConfig {

	String getRemoteSupportTarget();

	String getVolumeName();
}
