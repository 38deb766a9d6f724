/*
 * Holds one SSH tunnel read from a JSON object, hands its four values out through SshTunnel, and
 * writes them back under the same four keys with toJson. A value written by toJson reads back to
 * the same value, so a round trip through toJson and the constructor keeps the tunnel unchanged.
 */
package net.garsator.message.configuration.service.ssh;

import net.garsator.agent.service.ssh.SshTunnel;
import net.garsator.message.json.JsonObject;

import org.json.JSONObject;

/**
 * One SSH tunnel: its local and its remote end. An absent key leaves a host null and a port 0.
 */
public class SshTunnelJson implements JsonObject, SshTunnel {

	private String localHost;

	private int localPort;

	private String remoteHost;

	private int remotePort;

	/**
	 * Each key is read only when present, so a missing key leaves the field at its Java default:
	 * null for a host, 0 for a port.
	 */
	public SshTunnelJson(JSONObject jsonTunnel) {
		if (jsonTunnel.has("local-host")) {
			localHost = jsonTunnel.optString("local-host");
		}

		if (jsonTunnel.has("local-port")) {
			localPort = jsonTunnel.optInt("local-port");
		}

		if (jsonTunnel.has("remote-host")) {
			remoteHost = jsonTunnel.optString("remote-host");
		}

		if (jsonTunnel.has("remote-port")) {
			remotePort = jsonTunnel.optInt("remote-port");
		}
	}

	@Override
	public String getLocalHost() {
		return localHost;
	}

	@Override
	public int getLocalPort() {
		return localPort;
	}

	@Override
	public String getRemoteHost() {
		return remoteHost;
	}

	@Override
	public int getRemotePort() {
		return remotePort;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonResult = new JSONObject();

		// JSONObject.put with a null value stores no key, so a null host is left out of the output
		// and reads back as null; both ports are always written.
		jsonResult.put("local-host", getLocalHost());
		jsonResult.put("local-port", getLocalPort());
		jsonResult.put("remote-host", getRemoteHost());
		jsonResult.put("remote-port", getRemotePort());

		return jsonResult;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SshTunnel [");
		// Null hosts are left out of the text, while both ports are always printed, 0 included.
		if (localHost != null) {
			builder.append("localHost=");
			builder.append(localHost);
			builder.append(", ");
		}
		builder.append("localPort=");
		builder.append(localPort);
		builder.append(", ");
		if (remoteHost != null) {
			builder.append("remoteHost=");
			builder.append(remoteHost);
			builder.append(", ");
		}
		builder.append("remotePort=");
		builder.append(remotePort);
		builder.append("]");
		return builder.toString();
	}
}
