/*
 * Holds the state of a data pack process, read by Jackson from capitalised keys with unknown keys
 * skipped, and reports whether that process is ready. Status is compared only with the Ready
 * constant; the Error constant is not read in this class. Total and Finished are boxed Integers,
 * so they stay null when their keys are absent.
 */
package com.solvodex.crm.salesforce.sobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DatapackResponse {
	public static String DATAPACK_PROCESS_STATUS_READY = "Ready";
	public static String DATAPACK_PROCESS_STATUS_ERROR = "Error";
	@JsonProperty("VlocityDataPackId")
	String VlocityDataPackId;
	@JsonProperty("Status")
	String Status;
	@JsonProperty("Total")	
	Integer Total;
	@JsonProperty("Message")
	String message;
	@JsonProperty("VlocityDataPackProcess")
	String vlocityDataPackProcess;
	@JsonProperty("Finished")
	Integer Finished;

	public String getVlocityDataPackId() {
		return VlocityDataPackId;
	}

	public void setVlocityDataPackId(String vlocityDataPackId) {
		VlocityDataPackId = vlocityDataPackId;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getVlocityDataPackProcess() {
		return vlocityDataPackProcess;
	}

	public void setVlocityDataPackProcess(String vlocityDataPackProcess) {
		this.vlocityDataPackProcess = vlocityDataPackProcess;
	}
	
	public Integer getTotal() {
		return Total;
	}

	public void setTotal(Integer total) {
		Total = total;
	}

	public Integer getFinished() {
		return Finished;
	}

	public void setFinished(Integer finished) {
		Finished = finished;
	}

	@Override
	public String toString()
	{
		// Each value follows its label with no separator, so the fields run together, and a null
		// field prints as "null".
		StringBuilder sb = new StringBuilder("[ VlocityDataPackId:").append(this.VlocityDataPackId);
		sb.append("Status:").append(this.getStatus());
		sb.append("message:").append(this.getMessage());
		sb.append("Total:").append(this.getTotal());
		sb.append("Finished:").append(this.getFinished());
		return sb.toString();
	}
	
	public boolean isStatusReady()
	{
		// The constant is the receiver of equals, so a null status gives false rather than a
		// NullPointerException; any other value, including "Error" or "ready" in a different case,
		// also gives false.
		if(DATAPACK_PROCESS_STATUS_READY.equals(this.getStatus()))
			return true;
		else
			return false;
	}

}
