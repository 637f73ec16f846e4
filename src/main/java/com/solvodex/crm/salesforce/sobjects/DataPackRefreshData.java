/*
 * Wraps one data pack id that Jackson reads and writes under the capitalised key
 * VlocityDataPackId, skipping every other key when reading.
 */
package com.solvodex.crm.salesforce.sobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DataPackRefreshData {
	
	@JsonProperty("VlocityDataPackId")
	private String vlocityDataPackId;

	public String getVlocityDataPackId() {
		return vlocityDataPackId;
	}

	public void setVlocityDataPackId(String vlocityDataPackId) {
		this.vlocityDataPackId = vlocityDataPackId;
	}
}
