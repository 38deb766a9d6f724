/*
 * Holds the settings of an SSH service on top of the common settings of GeneralConfigServiceJson.
 * These are the remote host, port and credentials, an optional SOCKS proxy, and two lists of
 * tunnels. The JSON constructor reads each key only when it is present, and builds one
 * SshTunnelJson per tunnel element. toJson, unlike the reader, puts every key each time. toString
 * prints the hosts, ports, user names and tunnels, but leaves out the password, private key and
 * proxy password.
 */
package net.garsator.message.configuration.service.ssh;

import java.util.ArrayList;
import java.util.Collection;

import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.service.ssh.SshServiceConfig;
import net.garsator.agent.service.ssh.SshTunnel;
import net.garsator.message.configuration.service.GeneralConfigServiceJson;
import net.garsator.message.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class SshServiceConfigJson extends GeneralConfigServiceJson implements SshServiceConfig {

	/**
	 * Starts empty so the JSON constructor can add to it directly, and toJson can iterate it when
	 * no tunnels were given. The right tunnel list works the same way.
	 */
	private Collection<SshTunnel> leftTunnels = new ArrayList<>();

	private String password;

	private String remoteEndpoint;

	/**
	 * Stays 0 unless "remote-port" is present. socksProxyPort likewise stays 0 without
	 * "proxy-port".
	 */
	private int remotePort;

	private Collection<SshTunnel> rightTunnels = new ArrayList<>();

	private String socksProxyHost;

	private String socksProxyPassword;

	private int socksProxyPort;

	private String socksProxyUsername;

	private String sshKey;

	private String userName;

	public SshServiceConfigJson() {
		super();
		logger.finest("empty SshServiceConfig created");
	}

	public SshServiceConfigJson(JSONObject jsonConfig) {
		super(jsonConfig);
		// Every key is optional. An absent one leaves its field null, or 0 for the two ports.
		if (jsonConfig.has("remote-endpoint")) {
			setRemoteEndpoint(jsonConfig.optString("remote-endpoint"));
		}

		if (jsonConfig.has("remote-port")) {
			setRemotePort(jsonConfig.optInt("remote-port"));
		}

		if (jsonConfig.has("remote-username")) {
			setUserName(jsonConfig.optString("remote-username"));
		}

		if (jsonConfig.has("remote-password")) {
			setPassword(jsonConfig.optString("remote-password"));
		}

		if (jsonConfig.has("remote-ssh-private-key")) {
			setSshKey(jsonConfig.optString("remote-ssh-private-key"));
		}

		if (jsonConfig.has("proxy-host")) {
			setSocksProxyHost(jsonConfig.optString("proxy-host"));
		}

		if (jsonConfig.has("proxy-port")) {
			setSocksProxyPort(jsonConfig.optInt("proxy-port"));
		}

		if (jsonConfig.has("proxy-username")) {
			setSocksProxyUsername(jsonConfig.optString("proxy-username"));
		}

		if (jsonConfig.has("proxy-password")) {
			setSocksProxyPassword(jsonConfig.optString("proxy-password"));
		}

		if (jsonConfig.has("left-tunnels")) {
			// Each tunnel element is turned into text, parsed again as an object and wrapped in an
			// SshTunnelJson. Tunnels are appended in array order to the list created at field
			// initialization.
			for (Object tunnel : jsonConfig.getJSONArray("left-tunnels")) {
				leftTunnels.add(new SshTunnelJson(new JSONObject(tunnel.toString())));
			}

		}

		if (jsonConfig.has("right-tunnels")) {
			for (Object tunnel : jsonConfig.getJSONArray("right-tunnels")) {
				rightTunnels.add(new SshTunnelJson(new JSONObject(tunnel.toString())));
			}
		}
	}

	@Override
	public Collection<SshTunnel> getLeftTunnels() {
		return leftTunnels;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getRemoteEndpoint() {
		return remoteEndpoint;
	}

	@Override
	public int getRemotePort() {
		return remotePort;
	}

	@Override
	public Collection<SshTunnel> getRightTunnels() {
		return rightTunnels;
	}

	@Override
	public ConfigService.ServiceType getServiceType() {
		return ConfigService.ServiceType.SSH;
	}

	@Override
	public String getSocksProxyHost() {
		return socksProxyHost;
	}

	@Override
	public String getSocksProxyPassword() {
		return socksProxyPassword;
	}

	@Override
	public int getSocksProxyPort() {
		return socksProxyPort;
	}

	@Override
	public String getSocksProxyUsername() {
		return socksProxyUsername;
	}

	@Override
	public String getSshKey() {
		return sshKey;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	public void setLeftTunnels(Collection<SshTunnel> leftTunnels) {
		this.leftTunnels = leftTunnels;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRemoteEndpoint(String remoteEndpoint) {
		this.remoteEndpoint = remoteEndpoint;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setRightTunnels(Collection<SshTunnel> rightTunnels) {
		this.rightTunnels = rightTunnels;
	}

	public void setSocksProxyHost(String socksProxyHost) {
		this.socksProxyHost = socksProxyHost;
	}

	public void setSocksProxyPassword(String socksProxyPassword) {
		this.socksProxyPassword = socksProxyPassword;
	}

	public void setSocksProxyPort(int socksProxyPort) {
		this.socksProxyPort = socksProxyPort;
	}

	public void setSocksProxyUsername(String socksProxyUsername) {
		this.socksProxyUsername = socksProxyUsername;
	}

	public void setSshKey(String sshKey) {
		this.sshKey = sshKey;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonResult = super.toJson();

		// String fields are put even when null. Because org.json's put removes the key for a null
		// value, an unset string ends up absent, while both ports are always written, as 0 when
		// unset.
		jsonResult.put("remote-endpoint", getRemoteEndpoint());
		jsonResult.put("remote-port", getRemotePort());
		jsonResult.put("remote-username", getUserName());
		jsonResult.put("remote-password", getPassword());
		jsonResult.put("remote-ssh-private-key", getSshKey());

		jsonResult.put("proxy-host", getSocksProxyHost());
		jsonResult.put("proxy-port", getSocksProxyPort());
		jsonResult.put("proxy-username", getSocksProxyUsername());
		jsonResult.put("proxy-password", getSocksProxyPassword());

		JSONArray leftJsonArray = new JSONArray();
		for (SshTunnel tunnel : getLeftTunnels()) {
			// The cast requires each tunnel in the list to implement JsonObject; otherwise a
			// ClassCastException is thrown.
			leftJsonArray.put(((JsonObject) tunnel).toJson());
		}

		// Both tunnel arrays are always written and are empty when there are no tunnels, so
		// reading the result back yields empty lists.
		jsonResult.put("left-tunnels", leftJsonArray);

		JSONArray rightJsonArray = new JSONArray();
		for (SshTunnel tunnel : getRightTunnels()) {
			rightJsonArray.put(((JsonObject) tunnel).toJson());
		}

		jsonResult.put("right-tunnels", rightJsonArray);

		return jsonResult;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SshServiceConfig [");
		// Both ports are printed unconditionally, while null strings and null lists are skipped.
		// When socksProxyUsername is null, the text ends with "socksProxyPort=N, ]"; for example,
		// an unset port gives "socksProxyPort=0, ]".
		if (leftTunnels != null) {
			builder.append("leftTunnels=");
			builder.append(leftTunnels);
			builder.append(", ");
		}
		if (remoteEndpoint != null) {
			builder.append("remoteEndpoint=");
			builder.append(remoteEndpoint);
			builder.append(", ");
		}
		builder.append("remotePort=");
		builder.append(remotePort);
		builder.append(", ");
		if (rightTunnels != null) {
			builder.append("rightTunnels=");
			builder.append(rightTunnels);
			builder.append(", ");
		}
		if (userName != null) {
			builder.append("userName=");
			builder.append(userName);
			builder.append(", ");
		}
		if (socksProxyHost != null) {
			builder.append("socksProxyHost=");
			builder.append(socksProxyHost);
			builder.append(", ");
		}
		builder.append("socksProxyPort=");
		builder.append(socksProxyPort);
		builder.append(", ");
		if (socksProxyUsername != null) {
			builder.append("socksProxyUsername=");
			builder.append(socksProxyUsername);
		}
		builder.append("]");
		return builder.toString();
	}

}
