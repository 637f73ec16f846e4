package com.solvodex.crm.salesforce.sobjects;

/**
 * Request body whose JSON keys come from the bean getters, giving "processType" and "processData".
 */
public class DataPackImportRequest {
	
	private String processType;
	private DataPackProcessData processData;
	public String getProcessType() {
		return processType;
	}
	public void setProcessType(String processType) {
		this.processType = processType;
	}
	public DataPackProcessData getProcessData() {
		return processData;
	}
	public void setProcessData(DataPackProcessData processData) {
		this.processData = processData;
	}

}
