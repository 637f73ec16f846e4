/*
 * Holds the fields of a sandbox process record, filled by Jackson from capitalised keys such as
 * Id, SandboxName, Status and CopyProgress, with keys it does not declare skipped. All seven
 * fields are strings with plain getters and setters and no checks, so a key missing from the JSON
 * leaves its field null.
 */
package com.solvodex.crm.salesforce.sobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SandboxProcess {

	@JsonProperty("Id")
	private String id;
	@JsonProperty("SandboxInfoId")
	private String sandboxInfoId;
	@JsonProperty("SandboxName")
	private String sandboxName;
	@JsonProperty("LicenseType")	
	private String licenseType;
	@JsonProperty("Status")
	private String status;
	/**
	 * Kept as a String rather than a number, so any arithmetic on the progress must parse it
	 * first, and a non-numeric value is stored without complaint.
	 */
	@JsonProperty("CopyProgress")
	private String copyProgress;
	@JsonProperty("Description")
	private String description;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCopyProgress() {
		return copyProgress;
	}
	public void setCopyProgress(String copyProgress) {
		this.copyProgress = copyProgress;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getLicenseType() {
		return licenseType;
	}
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}
	public String getSandboxName() {
		return sandboxName;
	}
	public void setSandboxName(String sandboxName) {
		this.sandboxName = sandboxName;
	}

	public String getSandboxInfoId() {
		return sandboxInfoId;
	}

	public void setSandboxInfoId(String sandboxInfoId) {
		this.sandboxInfoId = sandboxInfoId;
	}

}
