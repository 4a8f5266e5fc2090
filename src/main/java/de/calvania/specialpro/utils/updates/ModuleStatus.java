/*
 * Result of an API call. Gson fills the four annotated fields from the JSON response, and
 * ApiCallerTask sets the success flag and the raw body after parsing. A failed call yields a
 * status with only those two set, so its JSON fields keep their default values.
 */
package de.calvania.specialpro.utils.updates;

import com.google.gson.annotations.SerializedName;

public final class ModuleStatus {
	
	@SerializedName("is_active")
	private boolean isActive;
	@SerializedName("duration")
	private int duration;
	@SerializedName("valid_from")
	private String validFrom;
	@SerializedName("valid_until")
	private String validUntil;
	private String rawContent;
	private boolean isSuccess;
	
	/**
	 * default constructor
	 */
	public ModuleStatus() {
	}
	
	public void setSuccessful(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	
	
	public void setRawContent(String rawContent) {
		this.rawContent = rawContent;
	}
	
	public String getRawContent() {
		return rawContent;
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public String getValidFrom() {
		return validFrom;
	}
	
	public String getValidUntil() {
		return validUntil;
	}
}
