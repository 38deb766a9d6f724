/*
 * Tests the reading and writing of a remote configuration and its services as JSON. A full
 * configuration is parsed, written back with toJson and parsed again, and both copies must give
 * the same values, last-modified time and checksum. Further cases cover the defaults of an empty
 * object, commands without a command array, exact matching of the fault-behaviour text, services
 * with a missing or unknown type, and the service factory choosing a class from the type field.
 */
package net.garsator.message.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.naming.ConfigurationException;

import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.service.ssh.SshTunnel;
import net.garsator.agent.storage.VolumeConfig;
import net.garsator.message.configuration.service.GeneralConfigServiceJson;
import net.garsator.message.configuration.service.docker.DockerServiceConfigJson;
import net.garsator.message.configuration.service.posix.PosixServiceConfigJson;
import net.garsator.message.configuration.service.ssh.SshServiceConfigJson;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RemoteConfigurationJsonTest {

	/**
	 * The sample has one service of each type, a volume, reported-property settings and tunnels on
	 * both sides; the POSIX command array mixes a string with the number 1.
	 */
	static final String CONFIGURATION = """
			{"version": "7", "fault-behaviour": "kill", "update-delay-seconds": 60,
			 "remote-config-endpoints": ["http://controller/config/<!serial-name!>"],
			 "remote-reported-properties-endpoints": ["http://controller/properties"],
			 "volumes": [{"volume-name": "data", "remote-target": "ftp://store/data"}],
			 "services": [
			  {"type": "DOCKER", "execution-order": 1, "fault-behaviour": "restart",
			   "status-remote-property": {"report-properties-id": "st", "historical-number-limit": 5},
			   "remoted_properties_on_file": [{"service-relative-path": "log.txt", "report-properties-id": "lg"}],
			   "run-command": {"commands": ["nginx", "-g"], "docker-image": "nginx", "timeout": 30,
			    "enviroments": [{"variable": "A", "value": "1"}], "port-map": [{"host-port": "80", "container-port": "8080"}],
			    "volumes": [{"volume-name": "data", "volume-mount-path": "/data"}]}},
			  {"type": "POSIX", "cronjob-definition": "0 * * * *",
			   "run-command": {"commands": ["ls", 1], "stateless": true, "volumes": [{"volume-name": "data", "volume-mount-path": "/mnt"}]}},
			  {"type": "SSH", "remote-endpoint": "bastion", "remote-port": 22, "remote-username": "agent",
			   "left-tunnels": [{"local-host": "localhost", "local-port": 2222, "remote-host": "db", "remote-port": 5432}],
			   "right-tunnels": [{"local-host": "localhost", "local-port": 80, "remote-host": "0.0.0.0", "remote-port": 8080}]}
			 ]}""";

	@Test
	void readsWritesBackAndReadsAgainToTheSameValuesAndChecksum() {
		RemoteConfigurationJson first = new RemoteConfigurationJson(new JSONObject(CONFIGURATION));
		// The second copy is built from the first one's output, so any field that toJson drops or
		// renames shows up as a failed assertion in the loop.
		RemoteConfigurationJson second = new RemoteConfigurationJson(first.toJson());

		for (RemoteConfigurationJson configuration : List.of(first, second)) {
			assertEquals("7", configuration.getLastConfigurationSerial());
			assertEquals(StaticFields.FaultBehaviour.KILL, configuration.getFaultBehaviour());
			assertEquals(60, configuration.getUpdateDelay());
			VolumeConfig volume = configuration.getVolumes().iterator().next();
			assertEquals("data", volume.getVolumeName());
			assertEquals("ftp://store/data", volume.getRemoteSupportTarget());
			// The casts by index below rely on the services iterating as DOCKER, POSIX, SSH.
			List<ConfigService> services = new ArrayList<>(configuration.getConfigServices());
			assertEquals(3, services.size());

			DockerServiceConfigJson docker = (DockerServiceConfigJson) services.get(0);
			assertEquals(1, docker.getExecutionOrder());
			assertEquals(StaticFields.FaultBehaviour.RESTART, docker.getFaultBehaviour());
			// historical-number-limit 5 in the status property is read as the maximum number of
			// historical messages.
			assertEquals(5, docker.getStatusReportedProperties().getMaxHistoricalMessages());
			// Reported properties on file are keyed by their service-relative-path, here log.txt.
			assertEquals("lg", docker.getReportedPropertiesOnFile().get("log.txt").getId());
			assertArrayEquals(new String[] { "nginx", "-g" }, docker.getRunCommand().getCommand());
			assertEquals(30, docker.getRunCommand().getTimeout());

			PosixServiceConfigJson posix = (PosixServiceConfigJson) services.get(1);
			assertEquals("0 * * * *", posix.getScheduler());
			// The number 1 in the command array comes back as the string "1".
			assertArrayEquals(new String[] { "ls", "1" }, posix.getRunCommand().getCommand());
			// The POSIX volumes map each volume name to its mount path, so data gives /mnt.
			assertEquals("/mnt", posix.getRunCommand().getVolumes().get("data"));
			assertTrue(posix.getRunCommand().isRunStateless());

			SshServiceConfigJson ssh = (SshServiceConfigJson) services.get(2);
			assertEquals("bastion", ssh.getRemoteEndpoint());
			assertEquals(22, ssh.getRemotePort());
			SshTunnel left = ssh.getLeftTunnels().iterator().next();
			assertEquals("localhost:2222>db:5432", left.getLocalHost() + ":" + left.getLocalPort() + ">"
					+ left.getRemoteHost() + ":" + left.getRemotePort());
			assertEquals(8080, ssh.getRightTunnels().iterator().next().getRemotePort());
		}
		// Equal checksums for the two copies show that writing and reading again changes nothing
		// the checksum covers; 64 characters is the length of a 32-byte digest in hex.
		assertEquals(first.getLastModified(), second.getLastModified());
		assertEquals(first.getAgentRemoteConfigCheckSum(), second.getAgentRemoteConfigCheckSum());
		assertEquals(64, first.getAgentRemoteConfigCheckSum().length());

		assertTrue(first.isValidRemoteConfigEndpoint());
		// The placeholder is replaced with the serial given, while getRemoteConfigEndpoints still
		// returns the template unchanged.
		assertEquals(List.of("http://controller/config/A1"), first.getConfigurationEndpointsWithReplaceFunction("A1"));
		assertEquals(List.of("http://controller/config/<!serial-name!>"), new ArrayList<>(first.getRemoteConfigEndpoints()));
	}

	@Test
	void emptyConfigurationTakesTheDefaults() {
		// An empty object takes every default: serial "NaN", RESTART, an update delay of 15,
		// reported-property delays of 30000 and 1065 ms, a message size of 20000, and no
		// configuration endpoint, which makes the endpoint check false.
		RemoteConfigurationJson configuration = new RemoteConfigurationJson(new JSONObject());

		assertEquals("NaN", configuration.getLastConfigurationSerial());
		assertEquals(StaticFields.FaultBehaviour.RESTART, configuration.getFaultBehaviour());
		assertEquals(15, configuration.getUpdateDelay());
		assertEquals(30000, configuration.getReportedPropertiesMinDelayMs());
		assertEquals(1065, configuration.getReportedPropertiesMaxDelayMs());
		assertEquals(20_000, configuration.getReportedPropertiesMessageSize());
		assertFalse(configuration.isValidRemoteConfigEndpoint());
		// The default serial "NaN" is written out and read back as the same text.
		assertEquals("NaN", new RemoteConfigurationJson(configuration.toJson()).getLastConfigurationSerial());
	}

	@Test
	void commandsWithoutTheirCommandArrayAreReadAndWrittenBack() {
		// Each run-command has only a timeout, so the command array stays null through the round
		// trip while the timeout and the checksum survive.
		RemoteConfigurationJson first = new RemoteConfigurationJson(new JSONObject("""
				{"services": [{"type": "DOCKER", "run-command": {"timeout": 30}},
				 {"type": "POSIX", "run-command": {"timeout": 5}}]}"""));
		RemoteConfigurationJson second = new RemoteConfigurationJson(first.toJson());

		List<ConfigService> services = new ArrayList<>(second.getConfigServices());
		assertEquals(30, ((DockerServiceConfigJson) services.get(0)).getRunCommand().getTimeout());
		assertNull(((DockerServiceConfigJson) services.get(0)).getRunCommand().getCommand());
		assertEquals(5, ((PosixServiceConfigJson) services.get(1)).getRunCommand().getTimeout());
		assertNull(((PosixServiceConfigJson) services.get(1)).getRunCommand().getCommand());
		assertEquals(first.getAgentRemoteConfigCheckSum(), second.getAgentRemoteConfigCheckSum());
	}

	@Test
	void faultBehaviourIsMatchedExactlyAndFallsBackToRestart() {
		// The text is matched exactly in lower case: "Kill" is not "kill", so it falls back to
		// RESTART, while "kill" in the full sample gives KILL.
		assertEquals(StaticFields.FaultBehaviour.FAULT, faultBehaviourOf("fault"));
		assertEquals(StaticFields.FaultBehaviour.RESTART, faultBehaviourOf("restart"));
		assertEquals(StaticFields.FaultBehaviour.RESTART, faultBehaviourOf("Kill"));
	}

	private static StaticFields.FaultBehaviour faultBehaviourOf(String value) {
		return new RemoteConfigurationJson(new JSONObject().put("fault-behaviour", value)).getFaultBehaviour();
	}

	@Test
	void serviceWithoutTypeIsSkippedAndAnUnknownTypeAbortsTheParse() {
		// The first service has no type and is skipped, so only the POSIX one is kept.
		JSONObject configuration = new JSONObject("{\"services\": [{\"execution-order\": 3}, {\"type\": \"POSIX\"}]}");
		assertEquals(1, new RemoteConfigurationJson(configuration).getConfigServices().size());

		// Type names are upper case; "docker" is unknown, and the IllegalArgumentException ends
		// the whole parse instead of skipping that service.
		assertThrows(IllegalArgumentException.class,
				() -> new RemoteConfigurationJson(new JSONObject("{\"services\": [{\"type\": \"docker\"}]}")));
	}

	@Test
	void createConfigFromJsonGivesTheClassOfTheType() throws ConfigurationException {
		assertInstanceOf(DockerServiceConfigJson.class, createOfType("DOCKER"));
		assertInstanceOf(PosixServiceConfigJson.class, createOfType("POSIX"));
		assertInstanceOf(SshServiceConfigJson.class, createOfType("SSH"));
		// Unlike the configuration constructor, which skips a typeless service, the factory throws
		// ConfigurationException for one.
		assertThrows(ConfigurationException.class, () -> GeneralConfigServiceJson.createConfigFromJson(new JSONObject()));
	}

	private static ConfigService createOfType(String type) throws ConfigurationException {
		// getServiceType().toString() gives back the type text, so the factory's choice can be
		// checked against its input.
		ConfigService service = GeneralConfigServiceJson.createConfigFromJson(new JSONObject().put("type", type));
		assertEquals(type, service.getServiceType().toString());
		return service;
	}

	@Test
	void serviceDefaultsWriteBackAndKeepTheirChecksum() throws ConfigurationException {
		GeneralConfigServiceJson service = (GeneralConfigServiceJson) GeneralConfigServiceJson
				.createConfigFromJson(new JSONObject("{\"type\": \"SSH\", \"fault-behaviour\": \"bogus\"}"));
		assertEquals(StaticFields.FaultBehaviour.FAULT, service.getFaultBehaviour());
		// The other defaults: setup and stop timeouts of 120000, a start timeout of 0, execution
		// order 10 and an empty scheduler.
		assertEquals(120_000, service.getSetupTimeoutSeconds());
		assertEquals(120_000, service.getStopTimeoutSeconds());
		assertEquals(0, service.getStartTimeoutSeconds());
		assertEquals(10, service.getExecutionOrder());
		assertEquals(StaticFields.DEFAULT_VALUE_SCHEDULER_JSON_FIELD, service.getScheduler());

		// The defaults are written out, the fault behaviour as lower-case "fault", and a second
		// parse gives the same checksum.
		JSONObject written = GeneralConfigServiceJson.jsonFromConfigService(service);
		assertEquals("fault", written.getString("fault-behaviour"));
		GeneralConfigServiceJson again = (GeneralConfigServiceJson) GeneralConfigServiceJson.createConfigFromJson(written);
		assertEquals(service.getConfigCheckSum(), again.getConfigCheckSum());
		again.setExecutionOrder(11);
		// The checksum follows the current fields: moving the execution order from 10 to 11
		// changes it.
		assertNotEquals(service.getConfigCheckSum(), again.getConfigCheckSum());
	}
}
