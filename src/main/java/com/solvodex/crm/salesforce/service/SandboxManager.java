/*
 * Turns each sandbox operation into one or two Tooling API requests on SandboxInfo, or into a
 * SandboxProcess query. All of them go through call, which joins the login's instance URL, the
 * configured API version and a path, and sends the JSON body if there is one. Every method
 * therefore needs a UserLoginResult from LoginManager.login first. Answers come back as text and
 * are mapped with JsonUtils.
 */
package com.solvodex.crm.salesforce.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.solvodex.crm.salesforce.domain.Sandbox;
import com.solvodex.crm.salesforce.exception.RestApiException;
import com.solvodex.crm.salesforce.sobjects.SandboxCreateResponse;
import com.solvodex.crm.salesforce.sobjects.SandboxProcess;
import com.solvodex.crm.salesforce.sobjects.UserLoginResult;
import com.solvodex.crm.salesforce.utils.JsonUtils;
import com.solvodex.crm.salesforce.utils.ServiceUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Calls the org's Tooling API for its SandboxInfo records and their SandboxProcess copies. A call
 * the org refuses ends in RestApiException with the org's status and message.
 */
@Service("sandboxManager")
public class SandboxManager {

    private static Logger logger = LogManager.getLogger(SandboxManager.class);
    private static String SANDBOX_INFO = "sobjects/SandboxInfo";

    @Value("${salesforce.api.version}") private String apiVersion;

    public SandboxCreateResponse create(UserLoginResult userLoginResult, Sandbox sandbox) {
        return JsonUtils.objectFromJson(call(userLoginResult, "POST", SANDBOX_INFO, JsonUtils.toJson(sandbox)),
                SandboxCreateResponse.class);
    }

    public Sandbox getSandbox(String sandboxInfoId, UserLoginResult userLoginResult) {
        return JsonUtils.objectFromJson(call(userLoginResult, "GET", SANDBOX_INFO + "/" + sandboxInfoId, null), Sandbox.class);
    }

    /**
     * Returns the newest copy of the sandbox, or null when the org has none.
     */
    public SandboxProcess getStatus(UserLoginResult userLoginResult, String sandboxInfoId) {
        // Single quotes in the id are escaped with a backslash, as SOQL string literals need, so
        // ab'c is sent as 'ab\'c'. Sorting by CreatedDate descending puts the newest copy first.
        String query = "SELECT Id, SandboxInfoId, SandboxName, LicenseType, Status, CopyProgress, Description"
                + " FROM SandboxProcess WHERE SandboxInfoId = '" + sandboxInfoId.replace("'", "\\'")
                + "' ORDER BY CreatedDate DESC";
        // The whole SOQL text is form-encoded into the q parameter, and only the records array of
        // the answer is kept.
        JsonNode records = JsonUtils.objectFromJson(call(userLoginResult, "GET",
                "query/?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8), null), JsonNode.class).get("records");
        if(records.isEmpty()){
            logger.warn("The org has no SandboxProcess for SandboxInfo " + sandboxInfoId);
            return null;
        }
        // Only the first record is mapped, so copies from earlier refreshes are ignored.
        return JsonUtils.objectFromJson(records.get(0).toString(), SandboxProcess.class);
    }

    /**
     * The org copies the sandbox again when its SandboxInfo is updated with its license type.
     */
    public void refresh(UserLoginResult userLoginResult, String sandboxInfoId) {
        // The sandbox is read first only for its current license type, so the PATCH changes no
        // field's value. An unknown id fails at this GET with RestApiException, and nothing is
        // sent after it.
        Sandbox sandbox = getSandbox(sandboxInfoId, userLoginResult);
        call(userLoginResult, "PATCH", SANDBOX_INFO + "/" + sandboxInfoId,
                JsonUtils.toJson(Collections.singletonMap("LicenseType", sandbox.getLicenseType())));
    }

    /**
     * Only a RestApiException becomes false; any other failure still propagates to the caller.
     */
    public boolean delete(UserLoginResult userLoginResult, String sandboxInfoId) {
        try {
            call(userLoginResult, "DELETE", SANDBOX_INFO + "/" + sandboxInfoId, null);
            return true;
        } catch(RestApiException e){
            logger.error("The org did not delete sandbox " + sandboxInfoId + ": " + e.getMessage());
            return false;
        }
    }

    private String call(UserLoginResult userLoginResult, String method, String path, String json) {
        // The URL is the instance URL, then /services/data/v and the version, then /tooling/ and
        // the path, so a path may carry an id or a query string. GET and DELETE pass null json and
        // send no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(userLoginResult.getInstanceUrl()
                + "/services/data/v" + apiVersion + "/tooling/" + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        ServiceUtils.getHttpsRequestProps(userLoginResult).forEach(request::header);
        return ServiceUtils.send(request.build());
    }
}
