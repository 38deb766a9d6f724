/*
 * Holds a Docker service configuration of up to three Docker commands, for prepare, run and
 * destroy, on top of the general service configuration. The JSON constructor first passes the
 * whole object to the superclass constructor, then parses each command key that is present into a
 * DockerCommandJson; absent keys leave that command null. toJson extends the superclass output
 * with the non-null commands under the same keys, so its result can be read back by the JSON
 * constructor.
 */
package net.garsator.message.configuration.service.docker;

import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.service.docker.DockerCommand;
import net.garsator.agent.service.docker.DockerServiceConfig;
import net.garsator.message.configuration.service.GeneralConfigServiceJson;
import net.garsator.message.json.JsonObject;

import org.json.JSONObject;

public class DockerServiceConfigJson
  extends GeneralConfigServiceJson
  implements DockerServiceConfig {

  private DockerCommand destroyCommand;

  private DockerCommand prepareCommand;

  private DockerCommand runCommand;

  /**
   * Leaves all three commands null; the logger used here comes from the superclass.
   */
  public DockerServiceConfigJson() {
    super();
    logger.finest("empty DockerServiceConfig created");
  }

  public DockerServiceConfigJson(JSONObject configurationJson) {
    super(configurationJson);
    // A present command key must hold an object, since optJSONObject returns null otherwise and
    // the command constructor is handed that null.
    if (configurationJson.has("prepare-command")) {
      setPrepareCommand(
        new DockerCommandJson(configurationJson.optJSONObject("prepare-command"))
      );
    }
    if (configurationJson.has("run-command")) {
      setRunCommand(
        new DockerCommandJson(configurationJson.optJSONObject("run-command"))
      );
    }
    if (configurationJson.has("destroy-command")) {
      setDestroyCommand(
        new DockerCommandJson(configurationJson.optJSONObject("destroy-command"))
      );
    }
  }

  /**
   * @return the destroyCommand
   */
  public DockerCommand getDestroyCommand() {
    return destroyCommand;
  }

  /**
   * @return the prepareCommand
   */
  public DockerCommand getPrepareCommand() {
    return prepareCommand;
  }

  /**
   * @return the runCommand
   */
  public DockerCommand getRunCommand() {
    return runCommand;
  }

  @Override
  public ConfigService.ServiceType getServiceType() {
    return ConfigService.ServiceType.DOCKER;
  }

  /**
   * @param destroyCommand the destroyCommand to set
   */
  public void setDestroyCommand(DockerCommand destroyCommand) {
    this.destroyCommand = destroyCommand;
  }

  /**
   * @param prepareCommand the prepareCommand to set
   */
  public void setPrepareCommand(DockerCommand prepareCommand) {
    this.prepareCommand = prepareCommand;
  }

  /**
   * @param runCommand the runCommand to set
   */
  public void setRunCommand(DockerCommand runCommand) {
    this.runCommand = runCommand;
  }

  /**
   * Each command is cast to JsonObject, so commands set through the setters must implement it, as
   * DockerCommandJson does; null commands are left out.
   */
  @Override
  public JSONObject toJson() {
    JSONObject json = super.toJson();
    if (getPrepareCommand() != null) {
      json.put(
        "prepare-command",
        ((JsonObject) getPrepareCommand()).toJson()
      );
    }
    if (getRunCommand() != null) {
      json.put(
        "run-command",
        ((JsonObject) getRunCommand()).toJson()
      );
    }
    if (getDestroyCommand() != null) {
      json.put(
        "destroy-command",
        ((JsonObject) getDestroyCommand()).toJson()
      );
    }
    return json;
  }

  /**
   * Prints destroy, prepare and run in that order through each command's own toString; run comes
   * last so it has no trailing separator.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("DockerServiceConfig [");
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
