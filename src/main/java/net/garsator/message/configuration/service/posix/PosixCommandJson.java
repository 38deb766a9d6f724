/*
 * Maps one POSIX command description between a JSON object and fields read through the
 * PosixCommand interface. The JSON constructor reads each key only when it is present. An absent
 * key leaves the Java default: a null command, false for stateless, a zero timeout, or an empty
 * map. The field constructor takes ready-made values instead. toJson writes back the keys the JSON
 * constructor reads, and passes the nested report settings to their own toJson. toString gives a
 * readable summary that skips null fields.
 */
package net.garsator.message.configuration.service.posix;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.garsator.agent.configuration.ReportedPropertyConfiguration;
import net.garsator.agent.service.posix.PosixCommand;
import net.garsator.message.json.JsonObject;
import net.garsator.message.reportedProperty.json.ReportedPropertyConfigurationJson;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosixCommandJson implements JsonObject, PosixCommand {
	private String[] command;
	/**
	 * Maps each variable name to its value. It starts empty so the JSON constructor can put into
	 * it directly, and so toJson can iterate it even when the input had no "enviroments" key.
	 */
	private Map<String, String> enviroments = new HashMap<>();
	private ReportedPropertyConfiguration reportedPropertyStandardError;
	private ReportedPropertyConfiguration reportedPropertyStandardOutput;
	private ReportedPropertyConfiguration reportedPropertyStatus;
	private boolean runStateless;
	private long timeout;
	/**
	 * Maps a volume name to its mount path. It starts empty for the same reason as the environment
	 * map.
	 */
	private Map<String, String> volumes = new HashMap<>();

	public PosixCommandJson(JSONObject jsonConfig) {

		// Each array element is copied through toString in array order, so non-string elements
		// become their text: ["ls", 5] yields {"ls", "5"}. The array is created through the setter
		// and filled through the getter, so both must refer to the same field.
		if (jsonConfig.has("commands")) {
			JSONArray jsonArray = jsonConfig.optJSONArray("commands");
			setCommand(new String[jsonArray.length()]);
			int counter = 0;
			for (Object singleData : jsonArray) {
				getCommand()[counter] = singleData.toString();
				counter++;
			}
		}

		// If the key is absent, runStateless stays false. If "timeout" is absent, the timeout
		// stays 0; no range check is made on either value.
		if (jsonConfig.has("stateless")) {
			setRunStateless(jsonConfig.optBoolean("stateless"));
		}

		if (jsonConfig.has("timeout")) {
			setTimeout(jsonConfig.optLong("timeout"));
		}

		// Each of the three report settings is parsed only when its key exists. Otherwise the
		// field stays null, and toJson uses that null to leave the key out again.
		if (jsonConfig.has("report-property-status")) {
			setReportedPropertyStatus(new ReportedPropertyConfigurationJson(jsonConfig.optJSONObject("report-property-status")));
		}

		if (jsonConfig.has("report-property-standard-output")) {
			setReportedPropertyStandardOutput(
					new ReportedPropertyConfigurationJson(jsonConfig.optJSONObject("report-property-standard-output")));
		}

		if (jsonConfig.has("report-property-standard-error")) {
			setReportedPropertyStandardError(
					new ReportedPropertyConfigurationJson(jsonConfig.optJSONObject("report-property-standard-error")));
		}

		// Each element is turned into text and parsed again as an object. A later entry with the
		// same variable name replaces an earlier one in the map.
		if (jsonConfig.has("enviroments")) {
			for (Object env : jsonConfig.getJSONArray("enviroments")) {
				JSONObject jsonEnv = new JSONObject(env.toString());
				getEnviroments().put(jsonEnv.optString("variable"), jsonEnv.optString("value"));
			}
		}

		// Volume entries follow the same rule as environment entries, keyed by volume name, so a
		// duplicate name keeps only its last mount path.
		if (jsonConfig.has("volumes")) {
			for (Object vol : jsonConfig.getJSONArray("volumes")) {
				JSONObject jsonVolume = new JSONObject(vol.toString());
				getVolumes().put(jsonVolume.optString("volume-name"), jsonVolume.optString("volume-mount-path"));
			}
		}
	}

	/**
	 * Stores the given array, maps and report settings by reference, without copying. Later
	 * changes the caller makes to them show through this object. toJson iterates both maps, so
	 * they must be non-null here.
	 */
	public PosixCommandJson(String[] command, Map<String, String> enviroments,
			ReportedPropertyConfiguration reportedPropertyStandardError,
			ReportedPropertyConfiguration reportedPropertyStandardOutput,
			ReportedPropertyConfiguration reportedPropertyStatus, boolean runStateless, long timeout,
			Map<String, String> volumes) {
		super();
		this.command = command;
		this.enviroments = enviroments;
		this.reportedPropertyStandardError = reportedPropertyStandardError;
		this.reportedPropertyStandardOutput = reportedPropertyStandardOutput;
		this.reportedPropertyStatus = reportedPropertyStatus;
		this.runStateless = runStateless;
		this.timeout = timeout;
		this.volumes = volumes;
	}

	@Override
	public String[] getCommand() {
		return command;
	}

	@Override
	public Map<String, String> getEnviroments() {
		return enviroments;
	}

	@Override
	public ReportedPropertyConfiguration getReportedPropertyStandardError() {
		return reportedPropertyStandardError;
	}

	@Override
	public ReportedPropertyConfiguration getReportedPropertyStandardOutput() {
		return reportedPropertyStandardOutput;
	}

	@Override
	public ReportedPropertyConfiguration getReportedPropertyStatus() {
		return reportedPropertyStatus;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	@Override
	public Map<String, String> getVolumes() {
		return volumes;
	}

	@Override
	public boolean isRunStateless() {
		return runStateless;
	}

	public void setCommand(String[] command) {
		this.command = command;
	}

	public void setEnviroments(Map<String, String> enviroments) {
		this.enviroments = enviroments;
	}

	public void setReportedPropertyStandardError(ReportedPropertyConfiguration reportedPropertyStandardError) {
		this.reportedPropertyStandardError = reportedPropertyStandardError;
	}

	public void setReportedPropertyStandardOutput(ReportedPropertyConfiguration reportedPropertyStandardOutput) {
		this.reportedPropertyStandardOutput = reportedPropertyStandardOutput;
	}

	public void setReportedPropertyStatus(ReportedPropertyConfiguration reportedPropertyStatus) {
		this.reportedPropertyStatus = reportedPropertyStatus;
	}

	public void setRunStateless(boolean runStateless) {
		this.runStateless = runStateless;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setVolumes(Map<String, String> volumes) {
		this.volumes = volumes;
	}

	/**
	 * Always writes enviroments, stateless, timeout and volumes. The commands and the three report
	 * properties are written only when set, so an unset one stays absent when read back by the
	 * JSON constructor.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jsonResult = new JSONObject();

		if (getCommand() != null) {
			JSONArray commands = new JSONArray();
			for (String c : getCommand()) {
				commands.put(c);
			}

			jsonResult.put("commands", commands);
		}

		JSONArray envs = new JSONArray();
		// For maps created by the JSON constructor, entries come out in HashMap iteration order.
		// The array order therefore does not follow the input order.
		for (Map.Entry<String, String> e : getEnviroments().entrySet()) {
			JSONObject env = new JSONObject();
			env.put("variable", e.getKey());
			env.put("value", e.getValue());
			envs.put(env);
		}

		jsonResult.put("enviroments", envs);

		jsonResult.put("stateless", isRunStateless());

		jsonResult.put("timeout", getTimeout());

		if (getReportedPropertyStatus() != null) {
			// The cast requires the stored report setting to implement JsonObject; otherwise a
			// ClassCastException is thrown. The same holds for the standard output and error
			// settings below.
			jsonResult.put("report-property-status", ((JsonObject) getReportedPropertyStatus()).toJson());
		}

		if (getReportedPropertyStandardOutput() != null) {
			jsonResult.put("report-property-standard-output",
					((JsonObject) getReportedPropertyStandardOutput()).toJson());
		}

		if (getReportedPropertyStandardError() != null) {
			jsonResult.put("report-property-standard-error",
					((JsonObject) getReportedPropertyStandardError()).toJson());
		}

		JSONArray volumes = new JSONArray();
		for (Map.Entry<String, String> v : getVolumes().entrySet()) {
			JSONObject volume = new JSONObject();
			volume.put("volume-name", v.getKey());
			volume.put("volume-mount-path", v.getValue());
			volumes.put(volume);
		}

		jsonResult.put("volumes", volumes);

		return jsonResult;
	}

	@Override
	public String toString() {
		// Null reference fields are skipped. runStateless and timeout are always printed last, so
		// every printed field before them ends with ", ".
		StringBuilder builder = new StringBuilder();
		builder.append("Command [");
		if (command != null) {
			builder.append("command=");
			builder.append(Arrays.toString(command));
			builder.append(", ");
		}
		if (enviroments != null) {
			builder.append("enviroments=");
			builder.append(enviroments);
			builder.append(", ");
		}
		if (volumes != null) {
			builder.append("volumes=");
			builder.append(volumes);
			builder.append(", ");
		}
		if (reportedPropertyStandardError != null) {
			builder.append("reportedPropertyStandardError=");
			builder.append(reportedPropertyStandardError);
			builder.append(", ");
		}
		if (reportedPropertyStandardOutput != null) {
			builder.append("reportedPropertyStandardOutput=");
			builder.append(reportedPropertyStandardOutput);
			builder.append(", ");
		}
		if (reportedPropertyStatus != null) {
			builder.append("reportedPropertyStatus=");
			builder.append(reportedPropertyStatus);
			builder.append(", ");
		}
		builder.append("runStateless=");
		builder.append(runStateless);
		builder.append(", timeout=");
		builder.append(timeout);
		builder.append("]");
		return builder.toString();
	}

}
