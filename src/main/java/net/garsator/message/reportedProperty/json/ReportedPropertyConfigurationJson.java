/*
 * Holds the reported-property settings: an id, a size limit for values, a cap on historical
 * messages and an expiry in milliseconds. They are filled either from a JSON section or from four
 * explicit values, and can be changed afterwards through setters. toJson writes them back under
 * the same four keys the JSON constructor reads, so a section read here round-trips through
 * toJson.
 */
package net.garsator.message.reportedProperty.json;

import net.garsator.agent.configuration.ReportedPropertyConfiguration;
import net.garsator.message.json.JsonObject;

import org.json.JSONObject;

public class ReportedPropertyConfigurationJson implements JsonObject, ReportedPropertyConfiguration {

	private String id;
	/**
	 * Read from and written to the key "report-properties-message-size", not a key named after the
	 * field.
	 */
	private int limitValueSize;
	private int maxHistoricalMessages;
	/**
	 * Millisecond value kept in a long, stored under the key "message-expire-limit".
	 */
	private long timeoutMessagesMs;

	/**
	 * Reads the configuration from its JSON section; missing keys leave the
	 * defaults untouched.
	 * 
	 * @param jsonConfig
	 */
	public ReportedPropertyConfigurationJson(JSONObject jsonConfig) {

		// The has check guards each read because optString, optInt and optLong return a fallback
		// ("" or 0) for an absent key. A present key holding a value that cannot be read as a
		// number also yields 0: for example, "historical-number-limit": "abc" sets
		// maxHistoricalMessages to 0.
		if (jsonConfig.has("report-properties-id")) {
			setId(jsonConfig.optString("report-properties-id"));
		}

		if (jsonConfig.has("historical-number-limit")) {
			setMaxHistoricalMessages(jsonConfig.optInt("historical-number-limit"));
		}

		if (jsonConfig.has("message-expire-limit")) {
			setTimeoutMessagesMs(jsonConfig.optLong("message-expire-limit"));
		}

		if (jsonConfig.has("report-properties-message-size")) {
			setLimitValueSize(jsonConfig.optInt("report-properties-message-size"));
		}

	}

	public ReportedPropertyConfigurationJson(String id, int limitValueSize, int maxHistoricalMessages,
			long timeoutMessagesMs) {
		super();
		this.id = id;
		this.limitValueSize = limitValueSize;
		this.maxHistoricalMessages = maxHistoricalMessages;
		this.timeoutMessagesMs = timeoutMessagesMs;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getLimitValueSize() {
		return limitValueSize;
	}

	@Override
	public int getMaxHistoricalMessages() {
		return maxHistoricalMessages;
	}

	@Override
	public long getTimeoutMessagesMs() {
		return timeoutMessagesMs;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLimitValueSize(int limitValueSize) {
		this.limitValueSize = limitValueSize;
	}

	public void setMaxHistoricalMessages(int maxHistoricalMessages) {
		this.maxHistoricalMessages = maxHistoricalMessages;
	}

	public void setTimeoutMessagesMs(long timeoutMessagesMs) {
		this.timeoutMessagesMs = timeoutMessagesMs;
	}

	@Override
	public JSONObject toJson() {

		JSONObject jsonResult = new JSONObject();

		// When id is null, org.json's put with a null value removes the key, so the output then
		// has only the three numeric keys.
		jsonResult.put("report-properties-id", getId());
		jsonResult.put("historical-number-limit", getMaxHistoricalMessages());
		jsonResult.put("message-expire-limit", getTimeoutMessagesMs());
		jsonResult.put("report-properties-message-size", getLimitValueSize());

		return jsonResult;

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ReportedPropertyConfiguration [");
		// id is left out of the text when null, while the three numbers are always printed.
		if (id != null) {
			builder.append("id=");
			builder.append(id);
			builder.append(", ");
		}
		builder.append("limitValueSize=");
		builder.append(limitValueSize);
		builder.append(", maxHistoricalMessages=");
		builder.append(maxHistoricalMessages);
		builder.append(", timeoutMessagesMs=");
		builder.append(timeoutMessagesMs);
		builder.append("]");
		return builder.toString();
	}

}
