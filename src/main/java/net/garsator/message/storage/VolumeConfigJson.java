/*
 * Holds a volume name and a remote target, both final, taken either from a JSON section or from
 * explicit strings. toJson writes them back under the same keys, "volume-name" and
 * "remote-target", that the JSON constructor reads.
 */
package net.garsator.message.storage;

import net.garsator.agent.storage.VolumeConfig;
import net.garsator.message.json.JsonObject;

import org.json.JSONObject;

/**
 * A VolumeConfig configuration section.
 */
public class VolumeConfigJson implements JsonObject, VolumeConfig{

	private final String remoteSupportTarget;
	private final String volumeName;

	/**
	 * Reads the volume configuration from its JSON section.
	 * 
	 * @param jsonConfig
	 */
	public VolumeConfigJson(JSONObject jsonConfig) {
		super();
		
		// optString yields "" for a missing or JSON-null key, so a field set by this constructor
		// is never null.
		remoteSupportTarget = jsonConfig.optString("remote-target");
		volumeName = jsonConfig.optString("volume-name");
		
	}
	
	/**
	 * @param volumeName
	 * @param remoteSupportTarget
	 */
	public VolumeConfigJson(String volumeName, String remoteSupportTarget) {
		this.volumeName = volumeName;
		this.remoteSupportTarget = remoteSupportTarget;
	}

	@Override
	public String getRemoteSupportTarget() {
		return remoteSupportTarget;
	}

	@Override
	public String getVolumeName() {
		return volumeName;
	}
	
	@Override
	public JSONObject toJson() {

		JSONObject jsonResult = new JSONObject();

		jsonResult.put("volume-name", getVolumeName());
		jsonResult.put("remote-target", getRemoteSupportTarget());

		return jsonResult;

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("VolumeConfig [");
		// Each field is printed only when non-null, which only the two-string constructor can
		// produce.
		if (remoteSupportTarget != null) {
			builder.append("remoteSupportTarget=");
			builder.append(remoteSupportTarget);
			builder.append(", ");
		}
		if (volumeName != null) {
			builder.append("volumeName=");
			builder.append(volumeName);
		}
		builder.append("]");
		return builder.toString();
	}

}
