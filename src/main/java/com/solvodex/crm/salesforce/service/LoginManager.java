/*
 * Builds the OAuth password-grant form from a UserLoginInfo and posts it to the production or the
 * sandbox login host. It maps the JSON answer to the token and instance URL that SandboxManager
 * then calls with. The configured user and app reach a login only through getUserLoginInfo or
 * getUserLoginInfoNoSecret, because login itself sends whatever it is given.
 */
package com.solvodex.crm.salesforce.service;

import com.solvodex.crm.salesforce.sobjects.UserLoginInfo;
import com.solvodex.crm.salesforce.sobjects.UserLoginResult;
import com.solvodex.crm.salesforce.utils.JsonUtils;
import com.solvodex.crm.salesforce.utils.ServiceUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Logs in to the org with the OAuth username-password flow. The user and the connected app come
 * from the settings.
 */
@Service("loginManager")
public class LoginManager {

    @Value("${salesforce.login.url}") private String loginUrl;
    @Value("${salesforce.sandbox.login.url}") private String sandboxLoginUrl;
    @Value("${salesforce.username}") private String username;
    @Value("${salesforce.password}") private String password;
    @Value("${salesforce.client.id}") private String clientId;
    @Value("${salesforce.client.secret}") private String clientSecret;

    /**
     * Sandbox orgs log in at their own login host. A refused login ends in RestApiException with
     * the org's message.
     */
    public UserLoginResult login(UserLoginInfo userLoginInfo, boolean isSandbox) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("grant_type", "password");
        form.put("username", userLoginInfo.getUsername());
        form.put("password", userLoginInfo.getPassword());
        form.put("client_id", userLoginInfo.getClientId());
        form.put("client_secret", userLoginInfo.getClientSecret());
        // Null values are dropped, so a UserLoginInfo without client id and secret sends only
        // grant_type, username and password. Keys are fixed ASCII and go unencoded, while values
        // are UTF-8 form-encoded, so a password 'a b&c' is sent as a+b%26c.
        String body = form.entrySet().stream()
                .filter(field -> field.getValue() != null)
                .map(field -> field.getKey() + "=" + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));

        // The host is chosen per call from isSandbox, and the token path is appended to it as is.
        HttpRequest request = HttpRequest.newBuilder(URI.create((isSandbox ? sandboxLoginUrl : loginUrl) + "/services/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        return JsonUtils.objectFromJson(ServiceUtils.send(request), UserLoginResult.class);
    }

    public UserLoginInfo getUserLoginInfo() {
        return new UserLoginInfo(username, password, clientId, clientSecret);
    }

    /**
     * With client id and secret null, login leaves both out of the form.
     */
    public UserLoginInfo getUserLoginInfoNoSecret() {
        return new UserLoginInfo(username, password, null, null);
    }
}
