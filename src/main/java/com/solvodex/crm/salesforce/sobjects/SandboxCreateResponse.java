/*
 * Reads only the id from the org's create answer; SandboxManager.create returns it for fetching
 * the new record.
 */
package com.solvodex.crm.salesforce.sobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The org's answer to a SandboxInfo create: the new SandboxInfo's id (beside success and errors).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SandboxCreateResponse {

	private String id;

	public String getId() {
		return id;
	}
}
