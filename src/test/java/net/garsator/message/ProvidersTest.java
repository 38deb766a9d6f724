/*
 * Checks that each provider class carries, at run time, the protocol annotation that selects it,
 * and that several providers do nothing at all. The storage providers run their full set of calls
 * against a real temporary folder, which must come out unchanged. The DNS and Git configuration
 * providers must answer false and null, and the update providers must answer false, all without
 * any server behind the endpoints.
 */
package net.garsator.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.garsator.agent.storage.GenericStorageProvider;
import net.garsator.annotation.ConfigurationProvider;
import net.garsator.annotation.RegistrationProvider;
import net.garsator.annotation.StorageProvider;
import net.garsator.annotation.UpdateProvider;
import net.garsator.message.configuration.DnsConfigurationProvider;
import net.garsator.message.configuration.GenericConfigurationProvider;
import net.garsator.message.configuration.GitConfigurationProvider;
import net.garsator.message.configuration.HttpConfigurationProvider;
import net.garsator.message.configuration.HttpsAcceptAllConfigurationProvider;
import net.garsator.message.configuration.HttpsConfigurationProvider;
import net.garsator.message.registration.HttpRegistrationProvider;
import net.garsator.message.registration.HttpsAcceptAllRegistrationProvider;
import net.garsator.message.registration.HttpsRegistrationProvider;
import net.garsator.message.storage.VolumeConfigJson;
import net.garsator.message.storage.ftp.FtpStorageProvider;
import net.garsator.message.storage.git.GitStorageProvider;
import net.garsator.message.storage.sftp.SftpStorageProvider;
import net.garsator.message.update.HttpUpdateProvider;
import net.garsator.message.update.HttpsUpdateProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProvidersTest {

	/**
	 * getAnnotation finds these only because the annotations keep RUNTIME retention; without it
	 * each call would return null and protocol() would throw NullPointerException.
	 */
	@Test
	void everyProviderCarriesItsProtocolAtRunTime() {
		assertEquals("http", HttpRegistrationProvider.class.getAnnotation(RegistrationProvider.class).protocol());
		assertEquals("https", HttpsRegistrationProvider.class.getAnnotation(RegistrationProvider.class).protocol());
		assertEquals("trustall:https",
				HttpsAcceptAllRegistrationProvider.class.getAnnotation(RegistrationProvider.class).protocol());
		// The stream keeps the order of its classes, so each protocol is compared with the class
		// in the same position.
		assertEquals(List.of("http", "https", "trustall:https", "dns", "git"),
				Stream.of(HttpConfigurationProvider.class, HttpsConfigurationProvider.class,
						HttpsAcceptAllConfigurationProvider.class, DnsConfigurationProvider.class,
						GitConfigurationProvider.class)
						.map(provider -> provider.getAnnotation(ConfigurationProvider.class).protocol()).toList());
		assertEquals("http", HttpUpdateProvider.class.getAnnotation(UpdateProvider.class).protocol());
		assertEquals("https", HttpsUpdateProvider.class.getAnnotation(UpdateProvider.class).protocol());
		assertEquals(List.of("ftp", "git", "sftp"),
				Stream.of(FtpStorageProvider.class, GitStorageProvider.class, SftpStorageProvider.class)
						.map(provider -> provider.getAnnotation(StorageProvider.class).protocol()).toList());
	}

	@Test
	void documentedNoOpProvidersAnswerNothingAndLeaveTheVolumeFolder(@TempDir Path volumes) throws Exception {
		// The file is written before the providers run, so any deletion, rename or rewrite by them
		// shows in the checks after the loop.
		Path kept = Files.writeString(volumes.resolve("data"), "kept");
		VolumeConfigJson volume = new VolumeConfigJson("data", "remote");

		// Each provider gets every operation, wipeAll included, with the same volume and the same
		// folder.
		for (GenericStorageProvider storage : List.of(new FtpStorageProvider(), new GitStorageProvider(),
				new SftpStorageProvider())) {
			storage.createVolume(volume, volumes);
			storage.updateVolume(volume, volumes);
			storage.removeVolume(volume, volumes);
			storage.wipeAll();
		}
		// Exactly one entry, the same file with its old content, means no provider created,
		// removed or changed anything in the folder.
		assertEquals(List.of(kept), Files.list(volumes).toList());
		assertEquals("kept", Files.readString(kept));

		for (GenericConfigurationProvider configuration : List.of(new DnsConfigurationProvider(),
				new GitConfigurationProvider())) {
			// Null agent and handler are passed, so both calls must return without using either.
			assertFalse(configuration.isTheRemoteConfigurationNewest(null, "dns://any", 0));
			assertNull(configuration.tryGetConfiguration(null, "dns://any", null));
		}
		// The URLs name a host called any; both update calls are expected to answer false.
		assertFalse(new HttpUpdateProvider().checkUpdateNeed("http://any/jar.sha", "abc"));
		assertFalse(new HttpsUpdateProvider().downloadNewVersionAndCheck("https://any/jar", "https://any/jar.sha"));
	}
}
