/*
 * Keeps only the token and the instance URL of the org's token answer; SandboxManager builds every
 * request from them.
 */
package com.solvodex.crm.salesforce.sobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The org's answer to an OAuth token request: the token for later calls and the org's base URL.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UserLoginResult {

	/**
	 * There are no setters; Jackson fills the private fields through these annotations.
	 */
	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("instance_url")
	private String instanceUrl;

	public String getAccessToken() {
		return accessToken;
	}

	public String getInstanceUrl() {
		return instanceUrl;
	}
}
