/*
 * Holds a POSIX service configuration made of up to three commands (prepare, run and destroy), on
 * top of the common settings handled by GeneralConfigServiceJson. The JSON constructor lets the
 * parent read the object first, then builds a PosixCommandJson for each command key present.
 * toJson extends the parent's object with the same three keys.
 */
package net.garsator.message.configuration.service.posix;

import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.service.posix.PosixCommand;
import net.garsator.agent.service.posix.PosixServiceConfig;
import net.garsator.message.configuration.service.GeneralConfigServiceJson;
import net.garsator.message.json.JsonObject;

import org.json.JSONObject;

public class PosixServiceConfigJson extends GeneralConfigServiceJson implements PosixServiceConfig {
	private PosixCommand destroyCommand;
	private PosixCommand prepareCommand;
	private PosixCommand runCommand;

	public PosixServiceConfigJson() {
		super();
		logger.finest("empty PosixServiceConfig created");
	}

	public PosixServiceConfigJson(JSONObject configurationJson) {
		super(configurationJson);

		// An absent command key leaves that field null, and toJson then omits the key as well.
		if (configurationJson.has("prepare-command")) {
			setPrepareCommand(new PosixCommandJson(configurationJson.optJSONObject("prepare-command")));
		}

		if (configurationJson.has("run-command")) {
			setRunCommand(new PosixCommandJson(configurationJson.optJSONObject("run-command")));
		}

		if (configurationJson.has("destroy-command")) {
			setDestroyCommand(new PosixCommandJson(configurationJson.optJSONObject("destroy-command")));
		}
	}

	@Override
	public PosixCommand getDestroyCommand() {
		return destroyCommand;
	}

	@Override
	public PosixCommand getPrepareCommand() {
		return prepareCommand;
	}

	@Override
	public PosixCommand getRunCommand() {
		return runCommand;
	}

	@Override
	public ConfigService.ServiceType getServiceType() {
		return ConfigService.ServiceType.POSIX;
	}

	public void setDestroyCommand(PosixCommand destroyCommand) {
		this.destroyCommand = destroyCommand;
	}

	public void setPrepareCommand(PosixCommand prepareCommand) {
		this.prepareCommand = prepareCommand;
	}

	public void setRunCommand(PosixCommand runCommand) {
		this.runCommand = runCommand;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();

		if (getPrepareCommand() != null) {
			// Every stored command must implement JsonObject for this cast to succeed;
			// PosixCommandJson does.
			json.put("prepare-command", ((JsonObject) getPrepareCommand()).toJson());
		}

		if (getRunCommand() != null) {
			json.put("run-command", ((JsonObject) getRunCommand()).toJson());
		}

		if (getDestroyCommand() != null) {
			json.put("destroy-command", ((JsonObject) getDestroyCommand()).toJson());
		}

		return json;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PosixServiceConfig [");
		// Only non-null commands are printed. The run command, when present, is the one printed
		// without a trailing separator.
		if (destroyCommand != null) {
			builder.append("destroyCommand=");
			builder.append(destroyCommand);
			builder.append(", ");
		}
		if (prepareCommand != null) {
			builder.append("prepareCommand=");
			builder.append(prepareCommand);
			builder.append(", ");
		}
		if (runCommand != null) {
			builder.append("runCommand=");
			builder.append(runCommand);
		}
		builder.append("]");
		return builder.toString();
	}
}
