/*
 * Creates, updates and removes a volume under a given folder, or wipes everything.
 */
package net.garsator.agent.storage;

import java.nio.file.Path;

public interface GenericStorageProvider {

	void createVolume(VolumeConfig vol, Path pathVolumes);

	void removeVolume(VolumeConfig volume, Path pathVolumes);

	void wipeAll();

	void updateVolume(VolumeConfig vol, Path pathVolumes);
}
