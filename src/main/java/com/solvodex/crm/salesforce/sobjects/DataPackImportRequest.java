/*
 * A plain bean pairing a process type string with a DataPackRefreshData payload; with no
 * annotations, Jackson would map it by the getter names processType and processData.
 */
package com.solvodex.crm.salesforce.sobjects;

public class DataPackImportRequest {
	
	private String processType;
	private DataPackRefreshData processData;
	public String getProcessType() {
		return processType;
	}
	public void setProcessType(String processType) {
		this.processType = processType;
	}
	public DataPackRefreshData getProcessData() {
		return processData;
	}
	public void setProcessData(DataPackRefreshData processData) {
		this.processData = processData;
	}

}
