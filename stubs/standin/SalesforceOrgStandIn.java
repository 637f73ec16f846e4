/*
 * Stand-in for the Salesforce org; it is not part of the tool. It answers only the calls that
 * LoginManager and SandboxManager make: the OAuth username-password login for one user and the
 * Tooling API's SandboxInfo records and SandboxProcess query, kept in memory. Each copy of a
 * sandbox reports Processing until the copy time given at the start has passed, then Completed.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SalesforceOrgStandIn {

    private static final Pattern API_PATH = Pattern.compile("/services/data/v[\\d.]+/tooling/(query|sobjects/SandboxInfo)/?([^/]*)");
    private static final Pattern SANDBOX_INFO_ID = Pattern.compile("SandboxInfoId\\s*=\\s*'([^']*)'");

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String username;
    private final String password;
    private final String clientId;
    private final String clientSecret;
    private final long copyMillis;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, ObjectNode> sandboxInfos = new ConcurrentHashMap<>();
    /** Copies in the order they started. */
    private final List<Copy> copies = new CopyOnWriteArrayList<>();
    private final AtomicInteger lastId = new AtomicInteger();

    private record Copy(String id, String sandboxInfoId, long startMillis) {}

    /** Arguments: port username password clientId clientSecret copySeconds. */
    public static void main(String[] args) throws IOException {
        SalesforceOrgStandIn org = new SalesforceOrgStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3],
                args[4], Long.parseLong(args[5]) * 1000);
        System.out.println("Salesforce org stand-in listening at " + org.getBaseUrl());
    }

    public SalesforceOrgStandIn(int port, String username, String password, String clientId, String clientSecret,
            long copyMillis) throws IOException {
        this.username = username;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.copyMillis = copyMillis;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/services/oauth2/token", this::token);
        server.createContext("/services/data/", this::api);
        server.start();
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // A form without client_id is let through in this stub, whereas Salesforce's token
        // endpoint requires a connected app's client_id and refuses a request that lacks it.
        boolean clientAccepted = !form.containsKey("client_id")
                || (clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret")));
        if (!"password".equals(form.get("grant_type")) || !username.equals(form.get("username"))
                || !password.equals(form.get("password")) || !clientAccepted) {
            respond(exchange, 400, mapper.createObjectNode().put("error", "invalid_grant")
                    .put("error_description", "authentication failure"));
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens here last until the server stops, unlike Salesforce sessions, which time out.
        tokens.add(token);
        // Salesforce's answer also carries id, issued_at and signature, which this stub leaves
        // out.
        respond(exchange, 200, mapper.createObjectNode().put("access_token", token)
                .put("instance_url", getBaseUrl()).put("token_type", "Bearer"));
    }

    private void api(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            error(exchange, 401, "INVALID_SESSION_ID", "Session expired or invalid");
            return;
        }
        Matcher path = API_PATH.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            error(exchange, 404, "NOT_FOUND", "The requested resource does not exist");
            return;
        }
        String method = exchange.getRequestMethod();
        String id = path.group(2);
        if (path.group(1).equals("query")) {
            query(exchange);
        } else if (id.isEmpty() && method.equals("POST")) {
            ObjectNode sandboxInfo = (ObjectNode) mapper.readTree(exchange.getRequestBody());
            String newId = newId("0GQ");
            sandboxInfos.put(newId, sandboxInfo.put("Id", newId));
            startCopy(newId);
            respond(exchange, 201, mapper.createObjectNode().put("id", newId).put("success", true)
                    .set("errors", mapper.createArrayNode()));
        } else if (!sandboxInfos.containsKey(id)) {
            error(exchange, 404, "NOT_FOUND", "The requested resource does not exist");
        } else if (method.equals("GET")) {
            respond(exchange, 200, sandboxInfos.get(id));
        } else if (method.equals("PATCH")) {
            sandboxInfos.get(id).setAll((ObjectNode) mapper.readTree(exchange.getRequestBody()));
            startCopy(id);
            respond(exchange, 204, null);
        } else if (method.equals("DELETE")) {
            sandboxInfos.remove(id);
            copies.removeIf(copy -> copy.sandboxInfoId().equals(id));
            respond(exchange, 204, null);
        } else {
            error(exchange, 405, "METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed");
        }
    }

    /** Answers a query of SandboxProcess by SandboxInfoId with its copies, newest first. */
    private void query(HttpExchange exchange) throws IOException {
        // Only the SandboxInfoId value is read from the SOQL text here. The field list, the FROM
        // object and ORDER BY are ignored, and the order below is fixed, whereas Salesforce parses
        // and honours the whole query.
        Matcher where = SANDBOX_INFO_ID.matcher(decode(exchange.getRequestURI().getRawQuery()).getOrDefault("q", ""));
        if (!where.find()) {
            error(exchange, 400, "MALFORMED_QUERY", "Only SandboxProcess by SandboxInfoId is answered");
            return;
        }
        ArrayNode records = mapper.createArrayNode();
        for (int i = copies.size() - 1; i >= 0; i--) {
            Copy copy = copies.get(i);
            ObjectNode sandboxInfo = sandboxInfos.get(copy.sandboxInfoId());
            if (!copy.sandboxInfoId().equals(where.group(1)) || sandboxInfo == null) {
                continue;
            }
            long progress = Math.min(100, (System.currentTimeMillis() - copy.startMillis()) * 100 / Math.max(1, copyMillis));
            // Records here have no attributes object, which Salesforce adds to every record a
            // query returns.
            ObjectNode record = records.addObject().put("Id", copy.id()).put("SandboxInfoId", copy.sandboxInfoId());
            record.set("SandboxName", sandboxInfo.get("SandboxName"));
            record.set("LicenseType", sandboxInfo.get("LicenseType"));
            record.set("Description", sandboxInfo.get("Description"));
            record.put("Status", progress < 100 ? "Processing" : "Completed").put("CopyProgress", progress);
        }
        ObjectNode result = mapper.createObjectNode().put("size", records.size()).put("totalSize", records.size())
                .put("done", true);
        respond(exchange, 200, result.set("records", records));
    }

    private void startCopy(String sandboxInfoId) {
        copies.add(new Copy(newId("0GR"), sandboxInfoId, System.currentTimeMillis()));
    }

    private String newId(String prefix) {
        return prefix + String.format("%015d", lastId.incrementAndGet());
    }

    private Map<String, String> decode(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String field : String.valueOf(form).split("&")) {
            String[] nameAndValue = field.split("=", 2);
            if (nameAndValue.length == 2) {
                fields.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void error(HttpExchange exchange, int status, String errorCode, String message) throws IOException {
        ArrayNode errors = mapper.createArrayNode();
        errors.addObject().put("message", message).put("errorCode", errorCode);
        respond(exchange, status, errors);
    }

    private void respond(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] json = body == null ? new byte[0] : mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }
}
