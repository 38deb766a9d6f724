/*
 * Holds the agent's remote configuration and converts it to and from org.json objects: service
 * definitions, storage volumes, two endpoint lists, reporting delays and message size, an update
 * jar URL and a fault behaviour. The JSON constructor reads each key with a fallback default,
 * while the other constructor takes the values directly; both end by calling updateModifiedValues,
 * which hashes the toJson() output into agentRemoteConfigCheckSum. toJson writes the same keys the
 * JSON constructor reads, so its output can be parsed again. Service entries are delegated to
 * GeneralConfigServiceJson in both directions. The checksum is a snapshot that only changes when
 * updateModifiedValues runs again.
 */
package net.garsator.message.configuration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.naming.ConfigurationException;

import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.configuration.RemoteConfiguration;
import net.garsator.agent.storage.VolumeConfig;
import net.garsator.message.configuration.service.GeneralConfigServiceJson;
import net.garsator.message.json.JsonObject;
import net.garsator.message.storage.VolumeConfigJson;
import net.garsator.utils.LogUtils;
import net.garsator.utils.StaticUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfigurationJson implements JsonObject, RemoteConfiguration {

	private static final Logger logger = Logger.getLogger(RemoteConfigurationJson.class.getName());

	/**
	 * Hash of the toJson() text, set by updateModifiedValues. It is not written by toJson, so the
	 * hash never feeds into its own input.
	 */
	private String agentRemoteConfigCheckSum;

	/**
	 * These collections are final and never null, but the getters hand them out directly, so
	 * callers can change their contents; the checksum then stays stale until updateModifiedValues
	 * is called.
	 */
	private final Collection<ConfigService> configServices = new ArrayList<ConfigService>();
	private final StaticFields.FaultBehaviour faultBehaviour;
	private final String lastConfigurationSerial;
	private final long lastModified;
	private final Collection<String> remoteConfigEndpoints = new ArrayList<>();

	private final Collection<String> remoteReportedPropertiesEndpoints = new ArrayList<>();

	private final long reportedPropertiesMaxDelayMs;

	private final int reportedPropertiesMessageSize;

	private final long reportedPropertiesMinDelayMs;
	private final long updateDelay;
	private final String updateJavaJarUrl;
	private final Collection<VolumeConfig> volumes = new ArrayList<VolumeConfig>();

	/**
	 * Starts with empty services, volumes and endpoint lists. lastModified is the current time in
	 * epoch milliseconds, and updateDelayInSeconds is stored unchanged.
	 */
	public RemoteConfigurationJson(StaticFields.FaultBehaviour faultBehaviour, String lastConfigurationSerial,
			long reportedPropertiesMaxDelayMs, int reportedPropertiesMessageSize, long reportedPropertiesMinDelayMs,
			String updateJavaJarUrl, long updateDelayInSeconds) {
		super();
		this.faultBehaviour = faultBehaviour;
		this.lastConfigurationSerial = lastConfigurationSerial;
		this.reportedPropertiesMaxDelayMs = reportedPropertiesMaxDelayMs;
		this.reportedPropertiesMessageSize = reportedPropertiesMessageSize;
		this.reportedPropertiesMinDelayMs = reportedPropertiesMinDelayMs;
		this.updateJavaJarUrl = updateJavaJarUrl;
		this.updateDelay = updateDelayInSeconds;
		this.lastModified = new Date().getTime();
		// Must run after every field is set, because the checksum hashes the toJson() output of
		// this object.
		this.updateModifiedValues();
	}

	/**
	 * Every key is optional, and a missing one gets the value assigned in its else branch. Service
	 * and volume array entries are cast to JSONObject, so a non-object entry throws
	 * ClassCastException.
	 */
	public RemoteConfigurationJson(JSONObject configurationJson) {
		if (configurationJson.has("services")) {
			for (Object singleService : configurationJson.optJSONArray("services")) {
				try {
					// A service that fails with ConfigurationException, such as one with no type
					// key, is logged and skipped so the remaining services still load. An unknown
					// type name makes ServiceType.valueOf throw IllegalArgumentException, which
					// propagates out of this constructor.
					this.configServices.add(GeneralConfigServiceJson.createConfigFromJson((JSONObject) singleService));
				} catch (ConfigurationException e) {
					logger.severe(LogUtils.stackTraceToString(e, 8));

				}
			}
		}
		if (configurationJson.has("volumes")) {
			for (Object singleVolume : configurationJson.optJSONArray("volumes")) {
				this.volumes.add(new VolumeConfigJson((JSONObject) singleVolume));

			}
		}

		if (configurationJson.has("remote-config-endpoints")) {
			for (Object singleEndpoint : configurationJson.optJSONArray("remote-config-endpoints")) {
				// Entries are stored in their toString() form, so a number in the array becomes
				// its decimal text.
				this.remoteConfigEndpoints.add(singleEndpoint.toString());

			}
		}

		if (configurationJson.has("remote-reported-properties-endpoints")) {
			for (Object singleEndpoint : configurationJson.optJSONArray("remote-reported-properties-endpoints")) {
				this.remoteReportedPropertiesEndpoints.add(singleEndpoint.toString());

			}
		}

		if (configurationJson.has("update-java-jar-url")) {
			this.updateJavaJarUrl = configurationJson.optString("update-java-jar-url");
		} else {
			this.updateJavaJarUrl = null;
		}

		if (configurationJson.has("last-modify")) {
			this.lastModified = configurationJson.optLong("last-modify");
		} else {
			// Without last-modify the parse time is used. Two parses of the same JSON then get
			// different lastModified values and, since last-modify is part of toJson, different
			// checksums.
			this.lastModified = new Date().getTime();
		}

		if (configurationJson.has("update-delay-seconds")) {
			this.updateDelay = configurationJson.optLong("update-delay-seconds");
		} else {
			// The default delay is 15 seconds. The value is stored as given and written back under
			// update-delay-seconds.
			this.updateDelay = 15l;
		}

		if (configurationJson.has("report-properties-min-delay-ms")) {
			this.reportedPropertiesMinDelayMs = configurationJson.optLong("report-properties-min-delay-ms");
		} else {
			// Defaults when a key is absent: minimum delay 30000 ms, maximum delay 1065 ms (next
			// branch) and message size 20000.
			this.reportedPropertiesMinDelayMs = 30000;
		}

		if (configurationJson.has("report-properties-max-delay-ms")) {
			this.reportedPropertiesMaxDelayMs = configurationJson.optLong("report-properties-max-delay-ms");
		} else {
			this.reportedPropertiesMaxDelayMs = 1065;
		}

		if (configurationJson.has("report-properties-message-size")) {
			this.reportedPropertiesMessageSize = configurationJson.optInt("report-properties-message-size");
		} else {
			this.reportedPropertiesMessageSize = 20_000;
		}

		if (configurationJson.has("version")) {
			this.lastConfigurationSerial = configurationJson.optString("version");
		} else {
			// Without a version, the serial is the literal text NaN, and toJson writes that back
			// as the version.
			this.lastConfigurationSerial = "NaN";
		}

		if (configurationJson.has("fault-behaviour")) {
			// Matching is exact and case-sensitive. kill, restart and fault each select their enum
			// value; any other text, such as RESTART in capitals, falls back to RESTART, as does a
			// missing key.
			switch (configurationJson.optString("fault-behaviour")) {
			case "kill":
				this.faultBehaviour = StaticFields.FaultBehaviour.KILL;
				break;
			case "restart":
				this.faultBehaviour = StaticFields.FaultBehaviour.RESTART;
				break;
			case "fault":
				this.faultBehaviour = StaticFields.FaultBehaviour.FAULT;
				break;
			default:
				this.faultBehaviour = StaticFields.FaultBehaviour.RESTART;
				break;
			}
		} else {
			this.faultBehaviour = StaticFields.FaultBehaviour.RESTART;
		}

		this.updateModifiedValues();

	}

	/**
	 * Hashes the full JSON text with StaticUtils.hashString. If hashing throws, the error is
	 * logged and the literal NaN is returned as the checksum.
	 */
	private String calculateCheckSum() {
		try {
			return StaticUtils.hashString(this.toJson().toString());
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			logger.severe(LogUtils.stackTraceToString(e, 8));
			return "NaN";
		}
	}

	public String getAgentRemoteConfigCheckSum() {
		return agentRemoteConfigCheckSum;
	}

	public Collection<ConfigService> getConfigServices() {
		return configServices;
	}

	/**
	 * Returns a new list in which every occurrence of the placeholder is replaced in each
	 * endpoint; the stored list is left unchanged. For example, cfg/<!serial-name!>.json with
	 * serialName unit7 becomes cfg/unit7.json.
	 */
	public Collection<String> getConfigurationEndpointsWithReplaceFunction(String serialName) {
		List<String> listReply = new ArrayList<>();
		for (String url : remoteConfigEndpoints) {
			listReply.add(url.replace("<!serial-name!>", serialName));
		}

		return listReply;
	}

	public StaticFields.FaultBehaviour getFaultBehaviour() {
		return faultBehaviour;
	}

	/**
	 * Serialises toJson() and exposes the bytes as a stream. getBytes() uses the platform default
	 * charset.
	 */
	public InputStream getInputString() {
		return new ByteArrayInputStream(this.toJson().toString().getBytes());
	}

	public String getLastConfigurationSerial() {
		return lastConfigurationSerial;
	}

	public long getLastModified() {
		return lastModified;
	}

	public Collection<String> getRemoteConfigEndpoints() {
		return remoteConfigEndpoints;
	}

	public Collection<String> getRemoteReportedPropertiesEndpoints() {
		return remoteReportedPropertiesEndpoints;
	}

	public long getReportedPropertiesMaxDelayMs() {
		return reportedPropertiesMaxDelayMs;
	}

	public int getReportedPropertiesMessageSize() {
		return reportedPropertiesMessageSize;
	}

	public long getReportedPropertiesMinDelayMs() {
		return reportedPropertiesMinDelayMs;
	}

	public long getUpdateDelay() {
		return updateDelay;
	}

	public String getUpdateJavaJarUrl() {
		return updateJavaJarUrl;
	}

	public Collection<VolumeConfig> getVolumes() {
		return volumes;
	}

	/**
	 * True when at least one config endpoint was loaded or added.
	 */
	public boolean isValidRemoteConfigEndpoint() {
		return this.getRemoteConfigEndpoints() != null && !this.getRemoteConfigEndpoints().isEmpty();
	}
	
	/**
	 * Counts the UTF-16 chars of the JSON text, not encoded bytes. The result can therefore differ
	 * from the byte count of getInputString() when the content is not ASCII.
	 */
	public int length() {
		return this.toJson().toString().length();
	}
	
	@Override
	public JSONObject toJson() {

		// Keys mirror those read by the JSON constructor. version and update-java-jar-url are left
		// out when null, while the four arrays are always written, even when empty.
		JSONObject json = new JSONObject();

		if (this.getLastConfigurationSerial() != null)
			json.put("version", this.getLastConfigurationSerial());
		json.put("last-modify", this.getLastModified());
		json.put("report-properties-max-delay-ms", this.getReportedPropertiesMaxDelayMs());
		json.put("report-properties-min-delay-ms", this.getReportedPropertiesMinDelayMs());
		json.put("report-properties-message-size", this.getReportedPropertiesMessageSize());
		if (this.getUpdateJavaJarUrl() != null)
			json.put("update-java-jar-url", this.getUpdateJavaJarUrl());

		// VOLUMES
		JSONArray jsonVolumes = new JSONArray();
		for (VolumeConfig v : this.getVolumes()) {
			// Each volume is cast to JsonObject, so a VolumeConfig that does not implement it
			// throws ClassCastException.
			jsonVolumes.put(((JsonObject) v).toJson());
		}
		json.put("volumes", jsonVolumes);

		// SERVICES

		JSONArray jsonServices = new JSONArray();
		for (ConfigService c : this.getConfigServices()) {
			// A service that is not one of the three JSON subclasses is written as an empty
			// object.
			jsonServices.put(GeneralConfigServiceJson.jsonFromConfigService(c));
		}
		json.put("services", jsonServices);

		// remote-config-endpoints
		JSONArray jsonRemoteConfigEndpoints = new JSONArray();
		for (String re : this.getRemoteConfigEndpoints()) {
			jsonRemoteConfigEndpoints.put(re);
		}
		json.put("remote-config-endpoints", jsonRemoteConfigEndpoints);

		// remote-reported-properties-endpoints

		JSONArray jsonRemoteReportedPropertiesEndpoints = new JSONArray();
		for (String rpe : this.getRemoteReportedPropertiesEndpoints()) {
			jsonRemoteReportedPropertiesEndpoints.put(rpe);
		}
		json.put("remote-reported-properties-endpoints", jsonRemoteReportedPropertiesEndpoints);

		// fault-behaviour
		if (this.getFaultBehaviour() != null) {
			String faultBehaviourString = "fault";
			// Maps the enum back to the lowercase words the JSON constructor accepts, so a toJson
			// result parses back to the same fault behaviour.
			switch (this.getFaultBehaviour()) {
			case FAULT:
				faultBehaviourString = "fault";
				break;
			case KILL:
				faultBehaviourString = "kill";
				break;
			case RESTART:
				faultBehaviourString = "restart";
				break;
			default:
				faultBehaviourString = "fault";
				break;

			}

			json.put("fault-behaviour", faultBehaviourString);
		}

		json.put("update-delay-seconds", this.getUpdateDelay());

		return json;
	}

	@Override
	public String toString() {
		// Null fields are left out together with their labels, and the primitive values are always
		// printed. The collections are never null, so their branches always print.
		StringBuilder builder = new StringBuilder();
		builder.append("RemoteConfiguration [");
		if (agentRemoteConfigCheckSum != null) {
			builder.append("agentRemoteConfigCheckSum=");
			builder.append(agentRemoteConfigCheckSum);
			builder.append(", ");
		}
		if (configServices != null) {
			builder.append("configServices=");
			builder.append(configServices);
			builder.append(", ");
		}
		if (faultBehaviour != null) {
			builder.append("faultBehaviour=");
			builder.append(faultBehaviour);
			builder.append(", ");
		}
		if (lastConfigurationSerial != null) {
			builder.append("lastConfigurationSerial=");
			builder.append(lastConfigurationSerial);
			builder.append(", ");
		}
		builder.append("lastModified=");
		builder.append(lastModified);
		builder.append(", ");
		if (remoteConfigEndpoints != null) {
			builder.append("remoteConfigEndpoints=");
			builder.append(remoteConfigEndpoints);
			builder.append(", ");
		}
		if (remoteReportedPropertiesEndpoints != null) {
			builder.append("remoteReportedPropertiesEndpoints=");
			builder.append(remoteReportedPropertiesEndpoints);
			builder.append(", ");
		}
		builder.append("reportedPropertiesMaxDelayMs=");
		builder.append(reportedPropertiesMaxDelayMs);
		builder.append(", reportedPropertiesMessageSize=");
		builder.append(reportedPropertiesMessageSize);
		builder.append(", reportedPropertiesMinDelayMs=");
		builder.append(reportedPropertiesMinDelayMs);
		builder.append(", ");
		if (updateJavaJarUrl != null) {
			builder.append("updateJavaJarUrl=");
			builder.append(updateJavaJarUrl);
			builder.append(", ");
		}
		if (volumes != null) {
			builder.append("volumes=");
			builder.append(volumes);
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Recomputes the checksum from the current state. Call it after changing any collection
	 * returned by the getters, so that getAgentRemoteConfigCheckSum matches toJson() again.
	 */
	public void updateModifiedValues() {
		this.agentRemoteConfigCheckSum = this.calculateCheckSum();
	}

}
