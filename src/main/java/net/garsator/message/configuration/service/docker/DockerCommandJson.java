/*
 * Holds one Docker command configuration and converts it between org.json objects and Java fields.
 * The JSONObject constructor reads each recognised key only when it is present, so absent keys
 * keep the field defaults: a null command and null strings, empty HashMaps, false flags and a
 * timeout of 0. Environment, volume, device and port settings arrive as arrays of two-key objects
 * and are stored as key-to-value maps, and toJson writes them back in the same array shape under
 * the same keys. toString builds a log summary that skips null fields and masks the registry
 * password.
 */
package net.garsator.message.configuration.service.docker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.garsator.agent.configuration.ReportedPropertyConfiguration;
import net.garsator.agent.service.docker.DockerCommand;
import net.garsator.message.json.JsonObject;
import net.garsator.message.reportedProperty.json.ReportedPropertyConfigurationJson;

import org.json.JSONArray;
import org.json.JSONObject;

public class DockerCommandJson implements JsonObject, DockerCommand {

  /**
   * Argument list of the command; it stays null when built from JSON without a "commands" key, and
   * toJson then leaves it out.
   */
  private String[] command;
  /**
   * Host device to container device, keyed by host device, so a repeated host device keeps only
   * the last mapping read.
   */
  private Map<String, String> deviceMap = new HashMap<>();
  private String dockerImage;
  private String dockerRegistry;
  /**
   * Variable name to value; a repeated variable name keeps only the last value read.
   */
  private Map<String, String> enviroments = new HashMap<>();
  /**
   * Host port to container port, both as strings, keyed by host port, so a repeated host port
   * keeps only the last mapping.
   */
  private Map<String, String> portMap = new HashMap<>();
  private String registryPassword;
  private String registryUsername;
  /**
   * Declared by interface type, but toJson casts each of the three reported-property
   * configurations to JsonObject, so any value set here must also implement JsonObject by the time
   * toJson is called.
   */
  private ReportedPropertyConfiguration reportedPropertyStandardError;
  private ReportedPropertyConfiguration reportedPropertyStandardOutput;
  private ReportedPropertyConfiguration reportedPropertyStatus;
  /**
   * Filled from the "build-command-string" key and written back under that same key.
   */
  private String runAsGitDockerBuild;
  private boolean runPrivileged;
  private boolean runStateless;
  /**
   * Stays 0 when the JSON has no "timeout" key, or when optLong cannot read the value as a number.
   */
  private long timeout;
  private Map<String, String> volumes = new HashMap<>();

  /**
   * Reads each key only when present, so a partial JSON object yields a partial command with
   * defaults elsewhere. For example {"commands":[5,"ls"],"enviroments":[{"variable":"A"}]} gives
   * command ["5","ls"] and enviroments {A=""}, with everything else at its default.
   */
  public DockerCommandJson(JSONObject jsonConfig) {
    if (jsonConfig.has("commands")) {
      // optJSONArray returns null when the value is not an array, so "commands" must hold an
      // array.
      JSONArray jsonArray = jsonConfig.optJSONArray("commands");
      // The array is sized from the JSON array and filled in order; each element goes through
      // toString, so a numeric entry 5 becomes "5".
      setCommand(new String[jsonArray.length()]);
      int counter = 0;
      for (Object singleData : jsonArray) {
        getCommand()[counter] = singleData.toString();
        counter++;
      }
    }
    // optBoolean yields false for a value it cannot read as a boolean, the same as the default.
    if (jsonConfig.has("stateless")) {
      setRunStateless(jsonConfig.optBoolean("stateless"));
    }
    if (jsonConfig.has("timeout")) {
      setTimeout(jsonConfig.optLong("timeout"));
    }
    // optJSONObject returns null when the value is not an object, and that null is passed on to
    // ReportedPropertyConfigurationJson.
    if (jsonConfig.has("report-property-status")) {
      setReportedPropertyStatus(
        new ReportedPropertyConfigurationJson(
          jsonConfig.optJSONObject("report-property-status")
        )
      );
    }
    if (jsonConfig.has("report-property-standard-output")) {
      setReportedPropertyStandardOutput(
        new ReportedPropertyConfigurationJson(
          jsonConfig.optJSONObject("report-property-standard-output")
        )
      );
    }
    if (jsonConfig.has("report-property-standard-error")) {
      setReportedPropertyStandardError(
        new ReportedPropertyConfigurationJson(
          jsonConfig.optJSONObject("report-property-standard-error")
        )
      );
    }
    if (jsonConfig.has("enviroments")) {
      // getJSONArray throws JSONException when the value is not an array, so a malformed list
      // fails the whole parse, unlike the scalar keys.
      for (Object env : jsonConfig.getJSONArray("enviroments")) {
        // Each element is re-parsed from its text, so it must be a JSON object or a string holding
        // object text.
        JSONObject jsonEnv = new JSONObject(env.toString());
        // Writes into the HashMap from the field initializer; a missing "variable" or "value"
        // becomes an empty string through optString.
        getEnviroments()
          .put(jsonEnv.optString("variable"), jsonEnv.optString("value"));
      }
    }
    // Same pairing as the environment list: volume name is the key and mount path the value, with
    // duplicates overwriting.
    if (jsonConfig.has("volumes")) {
      for (Object vol : jsonConfig.getJSONArray("volumes")) {
        JSONObject jsonVolume = new JSONObject(vol.toString());
        getVolumes()
          .put(
            jsonVolume.optString("volume-name"),
            jsonVolume.optString("volume-mount-path")
          );
      }
    }
    if (jsonConfig.has("device-map")) {
      for (Object device : jsonConfig.getJSONArray("device-map")) {
        JSONObject jsonDevice = new JSONObject(device.toString());
        getDeviceMap()
          .put(
            jsonDevice.optString("host-device"),
            jsonDevice.optString("container-device")
          );
      }
    }
    // Port numbers are kept as strings through optString, so 8080 is stored as "8080".
    if (jsonConfig.has("port-map")) {
      for (Object port : jsonConfig.getJSONArray("port-map")) {
        JSONObject jsonPort = new JSONObject(port.toString());
        getPortMap()
          .put(jsonPort.optString("host-port"), jsonPort.optString("container-port"));
      }
    }
    if (jsonConfig.has("run-privileged")) {
      setRunPrivileged(jsonConfig.optBoolean("run-privileged"));
    }
    if (jsonConfig.has("docker-image")) {
      setDockerImage(jsonConfig.optString("docker-image"));
    }
    if (jsonConfig.has("docker-registry")) {
      setDockerRegistry(jsonConfig.optString("docker-registry"));
    }
    if (jsonConfig.has("docker-registry-username")) {
      setRegistryUsername(jsonConfig.optString("docker-registry-username"));
    }
    if (jsonConfig.has("docker-registry-password")) {
      setRegistryPassword(jsonConfig.optString("docker-registry-password"));
    }
    if (jsonConfig.has("build-command-string")) {
      setRunAsGitDockerBuild(jsonConfig.optString("build-command-string"));
    }
  }

  /**
   * Stores every argument as given, with no copying or null checks, so the maps stay shared with
   * the caller. toJson iterates all four maps, so they must be non-null before it is called.
   */
  public DockerCommandJson(
    String[] command,
    Map<String, String> enviroments,
    ReportedPropertyConfigurationJson stdErr,
    ReportedPropertyConfigurationJson stdOut,
    ReportedPropertyConfigurationJson status,
    boolean stateless,
    long timeout,
    Map<String, String> volumes,
    Map<String, String> devices,
    Map<String, String> ports,
    boolean privileged,
    String dockerImage,
    String dockerRegistry,
    String registryUsername,
    String registryPassword,
    String buildCommand
  ) {
    this.command = command;
    this.enviroments = enviroments;
    this.reportedPropertyStandardError = stdErr;
    this.reportedPropertyStandardOutput = stdOut;
    this.reportedPropertyStatus = status;
    this.runStateless = stateless;
    this.timeout = timeout;
    this.volumes = volumes;
    this.deviceMap = devices;
    this.portMap = ports;
    this.runPrivileged = privileged;
    this.dockerImage = dockerImage;
    this.dockerRegistry = dockerRegistry;
    this.registryUsername = registryUsername;
    this.registryPassword = registryPassword;
    this.runAsGitDockerBuild = buildCommand;
  }

  /**
   * @return the command
   */
  @Override
  public String[] getCommand() {
    return command;
  }

  /**
   * @return the deviceMap
   */
  public Map<String, String> getDeviceMap() {
    return deviceMap;
  }

  /**
   * @return the dockerImage
   */
  public String getDockerImage() {
    return dockerImage;
  }

  /**
   * @return the dockerRegistry
   */
  public String getDockerRegistry() {
    return dockerRegistry;
  }

  /**
   * @return the enviroments
   */
  public Map<String, String> getEnviroments() {
    return enviroments;
  }

  /**
   * @return the portMap
   */
  public Map<String, String> getPortMap() {
    return portMap;
  }

  /**
   * @return the registryPassword
   */
  public String getRegistryPassword() {
    return registryPassword;
  }

  /**
   * @return the registryUsername
   */
  public String getRegistryUsername() {
    return registryUsername;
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

  /**
   * @return the runAsGitDockerBuild
   */
  public String getRunAsGitDockerBuild() {
    return runAsGitDockerBuild;
  }

  @Override
  public long getTimeout() {
    return timeout;
  }

  /**
   * @return the volumes
   */
  public Map<String, String> getVolumes() {
    return volumes;
  }

  /**
   * @return the runPrivileged
   */
  public boolean isRunPrivileged() {
    return runPrivileged;
  }

  @Override
  public boolean isRunStateless() {
    return runStateless;
  }

  /**
   * @param command the command to set
   */
  public void setCommand(String[] command) {
    this.command = command;
  }

  /**
   * @param deviceMap the deviceMap to set
   */
  public void setDeviceMap(Map<String, String> deviceMap) {
    this.deviceMap = deviceMap;
  }

  /**
   * @param dockerImage the dockerImage to set
   */
  public void setDockerImage(String dockerImage) {
    this.dockerImage = dockerImage;
  }

  /**
   * @param dockerRegistry the dockerRegistry to set
   */
  public void setDockerRegistry(String dockerRegistry) {
    this.dockerRegistry = dockerRegistry;
  }

  /**
   * @param enviroments the enviroments to set
   */
  public void setEnviroments(Map<String, String> enviroments) {
    this.enviroments = enviroments;
  }

  /**
   * @param portMap the portMap to set
   */
  public void setPortMap(Map<String, String> portMap) {
    this.portMap = portMap;
  }

  /**
   * @param registryPassword the registryPassword to set
   */
  public void setRegistryPassword(String registryPassword) {
    this.registryPassword = registryPassword;
  }

  /**
   * @param registryUsername the registryUsername to set
   */
  public void setRegistryUsername(String registryUsername) {
    this.registryUsername = registryUsername;
  }

  public void setReportedPropertyStandardError(
    ReportedPropertyConfiguration reportedPropertyStandardError
  ) {
    this.reportedPropertyStandardError = reportedPropertyStandardError;
  }

  public void setReportedPropertyStandardOutput(
    ReportedPropertyConfiguration reportedPropertyStandardOutput
  ) {
    this.reportedPropertyStandardOutput = reportedPropertyStandardOutput;
  }

  public void setReportedPropertyStatus(
    ReportedPropertyConfiguration reportedPropertyStatus
  ) {
    this.reportedPropertyStatus = reportedPropertyStatus;
  }

  /**
   * @param runAsGitDockerBuild the runAsGitDockerBuild to set
   */
  public void setRunAsGitDockerBuild(String runAsGitDockerBuild) {
    this.runAsGitDockerBuild = runAsGitDockerBuild;
  }

  /**
   * @param runPrivileged the runPrivileged to set
   */
  public void setRunPrivileged(boolean runPrivileged) {
    this.runPrivileged = runPrivileged;
  }

  public void setRunStateless(boolean runStateless) {
    this.runStateless = runStateless;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  /**
   * @param volumes the volumes to set
   */
  public void setVolumes(Map<String, String> volumes) {
    this.volumes = volumes;
  }

  /**
   * Writes fields under the same keys the JSON constructor reads, so the result can be parsed back
   * into an equivalent command. The example parsed above comes out as "commands":["5","ls"],
   * "enviroments":[{"variable":"A","value":""}], "stateless":false, "timeout":0 and
   * "run-privileged":false, plus empty volume, port and device arrays.
   */
  @Override
  public JSONObject toJson() {
    JSONObject jsonResult = new JSONObject();
    // The JSON constructor leaves the command array null when "commands" is absent; it is then
    // left out, so a parsed copy keeps it null.
    if (getCommand() != null) {
      JSONArray commands = new JSONArray();
      for (String c : getCommand()) {
        commands.put(c);
      }
      jsonResult.put("commands", commands);
    }
    // Each map is always written, as an empty array when it is empty; entry order follows HashMap
    // iteration, not the order of the source array.
    JSONArray envs = new JSONArray();
    for (Map.Entry<String, String> e : getEnviroments().entrySet()) {
      JSONObject env = new JSONObject();
      env.put("variable", e.getKey());
      env.put("value", e.getValue());
      envs.put(env);
    }
    jsonResult.put("enviroments", envs);
    // Flags and timeout are always written, so a parsed copy has them set explicitly even when
    // they were defaults.
    jsonResult.put("stateless", isRunStateless());
    jsonResult.put("timeout", getTimeout());
    // A null configuration leaves its key out, so a parsed copy keeps it null.
    if (getReportedPropertyStatus() != null) {
      jsonResult.put(
        "report-property-status",
        ((JsonObject) getReportedPropertyStatus()).toJson()
      );
    }
    if (getReportedPropertyStandardOutput() != null) {
      jsonResult.put(
        "report-property-standard-output",
        ((JsonObject) getReportedPropertyStandardOutput()).toJson()
      );
    }
    if (getReportedPropertyStandardError() != null) {
      jsonResult.put(
        "report-property-standard-error",
        ((JsonObject) getReportedPropertyStandardError()).toJson()
      );
    }
    JSONArray volumes = new JSONArray();
    for (Map.Entry<String, String> v : getVolumes().entrySet()) {
      JSONObject volume = new JSONObject();
      volume.put("volume-name", v.getKey());
      volume.put("volume-mount-path", v.getValue());
      volumes.put(volume);
    }
    jsonResult.put("volumes", volumes);
    JSONArray ports = new JSONArray();
    for (Map.Entry<String, String> p : getPortMap().entrySet()) {
      JSONObject port = new JSONObject();
      port.put("host-port", p.getKey());
      port.put("container-port", p.getValue());
      ports.put(port);
    }
    jsonResult.put("port-map", ports);
    JSONArray devices = new JSONArray();
    for (Map.Entry<String, String> d : getDeviceMap().entrySet()) {
      JSONObject device = new JSONObject();
      device.put("host-device", d.getKey());
      device.put("container-device", d.getValue());
      devices.put(device);
    }
    jsonResult.put("device-map", devices);
    jsonResult.put("run-privileged", isRunPrivileged());
    // JSONObject.put with a null value removes the key instead of storing it, so unset string
    // fields are left out and read back as null.
    jsonResult.put("docker-image", getDockerImage());
    jsonResult.put("docker-registry", getDockerRegistry());
    jsonResult.put("docker-registry-username", getRegistryUsername());
    // The password is written as stored; only toString masks it.
    jsonResult.put("docker-registry-password", getRegistryPassword());
    jsonResult.put("build-command-string", getRunAsGitDockerBuild());
    return jsonResult;
  }

  /**
   * Lists only non-null fields, each followed by a separator; the flags and timeout are always
   * printed, and volumes comes last so it carries no trailing separator.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("DockerCommand [");
    if (command != null) {
      builder.append("command=");
      builder.append(Arrays.toString(command));
      builder.append(", ");
    }
    if (deviceMap != null) {
      builder.append("deviceMap=");
      builder.append(deviceMap);
      builder.append(", ");
    }
    if (dockerImage != null) {
      builder.append("dockerImage=");
      builder.append(dockerImage);
      builder.append(", ");
    }
    if (dockerRegistry != null) {
      builder.append("dockerRegistry=");
      builder.append(dockerRegistry);
      builder.append(", ");
    }
    if (enviroments != null) {
      builder.append("enviroments=");
      builder.append(enviroments);
      builder.append(", ");
    }
    if (portMap != null) {
      builder.append("portMap=");
      builder.append(portMap);
      builder.append(", ");
    }
    if (registryPassword != null) {
      builder.append("registryPassword=");
      // the password is masked so it does not end up in logs
      builder.append("****");
      builder.append(", ");
    }
    if (registryUsername != null) {
      builder.append("registryUsername=");
      builder.append(registryUsername);
      builder.append(", ");
    }
    if (reportedPropertyStandardError != null) {
      builder.append("reportedPropertyStandardError=");
      // Nested reported-property configurations are printed through their own toString.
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
    if (runAsGitDockerBuild != null) {
      builder.append("runAsGitDockerBuild=");
      builder.append(runAsGitDockerBuild);
      builder.append(", ");
    }
    builder.append("runPrivileged=");
    builder.append(runPrivileged);
    builder.append(", runStateless=");
    builder.append(runStateless);
    builder.append(", timeout=");
    builder.append(timeout);
    builder.append(", ");
    if (volumes != null) {
      builder.append("volumes=");
      builder.append(volumes);
    }
    builder.append("]");
    return builder.toString();
  }
}
