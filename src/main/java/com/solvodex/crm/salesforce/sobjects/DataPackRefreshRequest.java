/*
 * Pairs a process type string with a DataPackRefreshData payload, the same shape as
 * DataPackImportRequest, but Jackson skips unknown keys when reading it.
 */
package com.solvodex.crm.salesforce.sobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DataPackRefreshRequest {
	/**
	 * The two process type values used here; setProcessType itself accepts any string without
	 * checking against them.
	 */
	public static String DATA_PACK_PROCESS_TYPE_IMPORT = "Import";
	public static String DATA_PACK_PROCESS_TYPE_EXPORT = "Export";
	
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
