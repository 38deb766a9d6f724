/*
 * Base for the JSON form of a service configuration, holding the settings shared by the docker,
 * posix and ssh variants: timeouts, execution order, the cronjob-definition string, a stateless
 * flag, fault behaviour and reported-property settings. The static createConfigFromJson methods
 * read the type and hand the object to the matching subclass constructor. jsonFromConfigService
 * goes the other way by checking the runtime subclass. toJson writes the shared keys that the
 * protected constructor reads, and getConfigCheckSum hashes that JSON afresh on every call.
 */
package net.garsator.message.configuration.service;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.ConfigurationException;

import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.configuration.ReportedPropertyConfiguration;
import net.garsator.message.configuration.service.docker.DockerServiceConfigJson;
import net.garsator.message.configuration.service.posix.PosixServiceConfigJson;
import net.garsator.message.configuration.service.ssh.SshServiceConfigJson;
import net.garsator.message.json.JsonObject;
import net.garsator.message.reportedProperty.json.ReportedPropertyConfigurationJson;
import net.garsator.utils.StaticUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GeneralConfigServiceJson implements JsonObject, ConfigService {
	protected static final Logger	logger	= Logger.getLogger(GeneralConfigServiceJson.class.getName());

	/**
	 * Builds the error text from the ServiceType constants, so the listed names follow the enum.
	 */
	private static ConfigurationException configurationExceptionGenerator() {
		return new ConfigurationException("type field must be " + ServiceType.DOCKER
				+ ", " + ServiceType.SSH + " or " + ServiceType.POSIX);
	}

	/**
	 * Requires a type key holding a ServiceType constant name. A missing key throws
	 * ConfigurationException, while a present but unknown name makes valueOf throw
	 * IllegalArgumentException instead.
	 */
	public static ConfigService createConfigFromJson(JSONObject configuration) throws ConfigurationException {
		if (configuration.has("type")) {
			ServiceType serviceType = ServiceType.valueOf(configuration.optString("type"));
			return createConfigFromJson(serviceType, configuration);

		} else {
			throw configurationExceptionGenerator();
		}

	}

	public static ConfigService createConfigFromJson(ServiceType serviceType, JSONObject configurationJson)
			throws ConfigurationException {
		// Each handled constant maps to one subclass constructor; any other constant gets the same
		// ConfigurationException as a missing type.
		switch (serviceType) {
		case DOCKER:
			return new DockerServiceConfigJson(configurationJson);

		case POSIX:
			return new PosixServiceConfigJson(configurationJson);

		case SSH:
			return new SshServiceConfigJson(configurationJson);

		default:
			throw configurationExceptionGenerator();

		}
	}

	/**
	 * Dispatches on the runtime class so that each subclass's toJson is used. Any other
	 * ConfigService, including null, yields an empty JSONObject rather than an error.
	 */
	public static JSONObject jsonFromConfigService(ConfigService configService) {

		if (configService instanceof DockerServiceConfigJson) {
			return ((DockerServiceConfigJson) configService).toJson();
		} else if (configService instanceof PosixServiceConfigJson) {
			return ((PosixServiceConfigJson) configService).toJson();
		} else if (configService instanceof SshServiceConfigJson) {
			return ((SshServiceConfigJson) configService).toJson();
		}

		return new JSONObject();
	}

	/**
	 * This and the other three ReportedPropertyConfiguration fields stay null when their key is
	 * missing, and toJson then leaves out the matching key.
	 */
	private ReportedPropertyConfiguration					destroyReportedProperties;

	private int																		executionOrder;

	private StaticFields.FaultBehaviour						faultBehaviour;
	private ReportedPropertyConfiguration					faultReportedProperties;

	/**
	 * Keyed by service-relative-path. A duplicate path in the input replaces the earlier entry.
	 */
	private Map<String, ReportedPropertyConfiguration>	reportedPropertiesOnFile	= new HashMap<>();

	private String																scheduler;

	private ReportedPropertyConfiguration					setupReportedProperties;

	private int																		setupTimeoutSeconds;
	private int																		startTimeoutSeconds;

	private boolean																stateLess;

	private ReportedPropertyConfiguration					statusReportedProperties;
	private int																		stopTimeoutSeconds;

	/**
	 * Leaves every field at its Java default (0, false, null, empty map) rather than the defaults
	 * the JSON constructor applies. For example, executionOrder is 0 here but 10 when parsed from
	 * JSON that has no execution-order.
	 */
	public GeneralConfigServiceJson() {
		logger.finest("empty GeneralConfigService created");
	}

	protected GeneralConfigServiceJson(JSONObject configurationJson) {
		// Array elements that are not JSON objects are skipped. Each object must carry
		// service-relative-path, because getString throws JSONException when it is absent, and the
		// same object also supplies the ReportedPropertyConfigurationJson values.
		if (configurationJson.has("remoted_properties_on_file")) {
			for (Object singleData : configurationJson.optJSONArray("remoted_properties_on_file")) {
				if (singleData instanceof JSONObject) {
					JSONObject data = (JSONObject) singleData;
					this.reportedPropertiesOnFile.put(data.getString("service-relative-path"),
							new ReportedPropertyConfigurationJson(data));
				}
			}
		}

		if (configurationJson.has("setup-timeout-seconds")) {
			this.setupTimeoutSeconds = configurationJson.optInt("setup-timeout-seconds");
		} else {
			// Defaults when a key is absent: setup and stop timeouts 120000, start timeout 0,
			// stateless false and execution order 10. The values are stored as given, with no unit
			// conversion.
			this.setupTimeoutSeconds = 120_000;
		}

		if (configurationJson.has("stop-timeout-seconds")) {
			this.stopTimeoutSeconds = configurationJson.optInt("stop-timeout-seconds");
		} else {
			this.stopTimeoutSeconds = 120_000;
		}

		if (configurationJson.has("start-timeout-seconds")) {
			this.startTimeoutSeconds = configurationJson.optInt("start-timeout-seconds");
		} else {
			this.startTimeoutSeconds = 0;
		}

		if (configurationJson.has("stateless")) {
			this.stateLess = configurationJson.optBoolean("stateless");
		} else {
			this.stateLess = false;
		}

		if (configurationJson.has("cronjob-definition")) {
			this.scheduler = configurationJson.optString("cronjob-definition");
		} else {
			// Without cronjob-definition, the scheduler takes the shared default from
			// StaticFields.
			this.scheduler = StaticFields.DEFAULT_VALUE_SCHEDULER_JSON_FIELD;
		}

		if (configurationJson.has("execution-order")) {
			this.executionOrder = configurationJson.optInt("execution-order");
		} else {
			this.executionOrder = 10;
		}

		if (configurationJson.has("destroy-remote-property")) {
			this.destroyReportedProperties = new ReportedPropertyConfigurationJson(
					configurationJson.optJSONObject("destroy-remote-property"));
		}

		if (configurationJson.has("fault-remote-property")) {
			this.faultReportedProperties = new ReportedPropertyConfigurationJson(
					configurationJson.optJSONObject("fault-remote-property"));
		}

		if (configurationJson.has("status-remote-property")) {
			this.statusReportedProperties = new ReportedPropertyConfigurationJson(
					configurationJson.optJSONObject("status-remote-property"));
		}

		if (configurationJson.has("setup-remote-property")) {
			this.setupReportedProperties = new ReportedPropertyConfigurationJson(
					configurationJson.optJSONObject("setup-remote-property"));
		}

		if (configurationJson.has("fault-behaviour")) {
			// Uses the same exact, case-sensitive mapping as the top-level configuration. Unknown
			// or missing values, however, take
			// StaticFields.DEFAULT_VALUE_FAULT_BEHAVIOUR_JSON_VALUE instead of a fixed RESTART.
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
				this.faultBehaviour = StaticFields.DEFAULT_VALUE_FAULT_BEHAVIOUR_JSON_VALUE;
				break;
			}
		} else {
			this.faultBehaviour = StaticFields.DEFAULT_VALUE_FAULT_BEHAVIOUR_JSON_VALUE;
		}

	}

	/**
	 * Not cached, unlike the top-level checksum: it is recomputed from toJson() on every call, so
	 * it reflects setter changes at once. On failure it logs the message and returns ERROR-HASH.
	 */
	public String getConfigCheckSum() {
		try {
			return StaticUtils.hashString(this.toJson().toString());
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			logger.severe("exception calcolating config hash " + e.getMessage());
			return "ERROR-HASH";
		}
	}

	public ReportedPropertyConfiguration getDestroyReportedProperties() {
		return destroyReportedProperties;
	}

	public int getExecutionOrder() {
		return executionOrder;
	}

	public StaticFields.FaultBehaviour getFaultBehaviour() {
		return faultBehaviour;
	}

	public ReportedPropertyConfiguration getFaultReportedProperties() {
		return faultReportedProperties;
	}

	public Map<String, ReportedPropertyConfiguration> getReportedPropertiesOnFile() {
		return reportedPropertiesOnFile;
	}

	public String getScheduler() {
		return scheduler;
	}

	public ReportedPropertyConfiguration getSetupReportedProperties() {
		return setupReportedProperties;
	}

	public int getSetupTimeoutSeconds() {
		return setupTimeoutSeconds;
	}

	public int getStartTimeoutSeconds() {
		return startTimeoutSeconds;
	}

	public ReportedPropertyConfiguration getStatusReportedProperties() {
		return statusReportedProperties;
	}

	public int getStopTimeoutSeconds() {
		return stopTimeoutSeconds;
	}

	public boolean isStateless() {
		return stateLess;
	}

	public void setDestroyReportedProperties(ReportedPropertyConfiguration destroyReportedProperties) {
		this.destroyReportedProperties = destroyReportedProperties;
	}

	public void setExecutionOrder(int executionOrder) {
		this.executionOrder = executionOrder;
	}

	public void setFaultBehaviour(StaticFields.FaultBehaviour faultBehaviour) {
		this.faultBehaviour = faultBehaviour;
	}

	public void setFaultReportedProperties(ReportedPropertyConfiguration faultReportedProperties) {
		this.faultReportedProperties = faultReportedProperties;
	}

	public void setReportedPropertiesOnFile(
			Map<String, ReportedPropertyConfiguration> reportedPropertiesOnFile) {
		// Stores the given map reference itself, so later changes to that map show up in toJson
		// and in the checksum.
		this.reportedPropertiesOnFile = reportedPropertiesOnFile;
	}

	public void setScheduler(String scheduler) {
		this.scheduler = scheduler;
	}

	public void setSetupReportedProperties(ReportedPropertyConfiguration setupReportedProperties) {
		this.setupReportedProperties = setupReportedProperties;
	}

	public void setSetupTimeoutSeconds(int setupTimeoutSeconds) {
		this.setupTimeoutSeconds = setupTimeoutSeconds;
	}

	public void setStartTimeoutSeconds(int startTimeoutSeconds) {
		this.startTimeoutSeconds = startTimeoutSeconds;
	}

	public void setStateLess(boolean stateLess) {
		this.stateLess = stateLess;
	}

	public void setStatusReportedProperties(ReportedPropertyConfiguration statusReportedProperties) {
		this.statusReportedProperties = statusReportedProperties;
	}

	public void setStopTimeoutSeconds(int stopTimeoutSeconds) {
		this.stopTimeoutSeconds = stopTimeoutSeconds;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// getServiceType comes from the subclass. The type key is written only when that call
		// returns non-null.
		if (this.getServiceType() != null)
			jsonObject.put("type", this.getServiceType().toString());
		jsonObject.put("stateless", this.isStateless());
		jsonObject.put("execution-order", this.getExecutionOrder());
		jsonObject.put("setup-timeout-seconds", this.getSetupTimeoutSeconds());
		jsonObject.put("stop-timeout-seconds", this.getStopTimeoutSeconds());
		jsonObject.put("start-timeout-seconds", this.getStartTimeoutSeconds());
		// Always put, but org.json removes a key when its value is null, so a null scheduler
		// leaves cronjob-definition out.
		jsonObject.put("cronjob-definition", this.getScheduler());

		if (this.getDestroyReportedProperties() != null) {
			jsonObject.put("destroy-remote-property", ((JsonObject) this.getDestroyReportedProperties()).toJson());
		}

		if (this.getFaultReportedProperties() != null) {
			jsonObject.put("fault-remote-property", ((JsonObject) this.getFaultReportedProperties()).toJson());
		}

		if (this.getStatusReportedProperties() != null) {
			jsonObject.put("status-remote-property", ((JsonObject) this.getStatusReportedProperties()).toJson());
		}

		if (this.getSetupReportedProperties() != null) {
			jsonObject.put("setup-remote-property", ((JsonObject) this.getSetupReportedProperties()).toJson());
		}

		if (this.getFaultBehaviour() != null) {
			String faultBehaviourString = "fault";
			// Writes the same lowercase words the constructor matches, so a toJson result parses
			// back to the same fault behaviour.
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

			jsonObject.put("fault-behaviour", faultBehaviourString);
		}

		// Each map entry becomes its value's JSON with the key added back as
		// service-relative-path, which is the shape the constructor reads. The array follows
		// HashMap iteration order, not input order, and is written even when empty.
		JSONArray reportedPropertyConfigurationOnFileArray = new JSONArray();
		for (Map.Entry<String, ReportedPropertyConfiguration> reportedPropertyConfigurationOnFile : this
				.getReportedPropertiesOnFile().entrySet()) {
			JSONObject data = ((JsonObject) reportedPropertyConfigurationOnFile.getValue()).toJson();
			data.put("service-relative-path", reportedPropertyConfigurationOnFile.getKey());
			reportedPropertyConfigurationOnFileArray.put(data);
		}
		jsonObject.put("remoted_properties_on_file", reportedPropertyConfigurationOnFileArray);
		return jsonObject;

	}

}
