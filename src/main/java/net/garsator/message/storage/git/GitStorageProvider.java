/*
 * Carries the StorageProvider annotation with protocol "git" and implements
 * GenericStorageProvider. Its create, update, remove and wipe methods have empty bodies, so each
 * call returns at once without touching the given volume or path.
 */
package net.garsator.message.storage.git;

import java.nio.file.Path;

import net.garsator.agent.storage.GenericStorageProvider;
import net.garsator.agent.storage.VolumeConfig;
import net.garsator.annotation.StorageProvider;

@StorageProvider(protocol = "git")
public class GitStorageProvider implements GenericStorageProvider {

	@Override
	public void createVolume(VolumeConfig vol, Path pathVolumes) {

	}

	@Override
	public void removeVolume(VolumeConfig volume, Path pathVolumes) {

	}

	@Override
	public void wipeAll() {

	}

	@Override
	public void updateVolume(VolumeConfig vol, Path pathVolumes) {

	}

}
