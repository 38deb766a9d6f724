/*
 * Contract for message types that serialize themselves into an org.json JSONObject.
 */
package net.garsator.message.json;

import org.json.JSONObject;

public interface JsonObject {

    JSONObject toJson();
}
