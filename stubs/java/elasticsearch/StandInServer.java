/*
 * Stand-in for an Elasticsearch server, which can't be had here. It keeps its indices (mappings and documents by
 * id) in memory and answers, from what it holds, the requests the engine's Jest client sends: list indices
 * (GET _cat/indices/<pattern>), index exists (HEAD /<index>), create (PUT /<index> with mappings) and delete
 * (DELETE /<index>) an index, its mappings (GET /<index>/_mapping), a search sorted by fields and continued after
 * the sort values of the last hit (POST /<index>/_search?size=N with search_after and sort), and bulk indexing
 * (POST [/<index>[/<type>]]/_bulk, which creates a missing index). Anything else is answered 400.
 * Each port is a cluster of its own: java elasticsearch.StandInServer <port> [<port> ...].
 */
package elasticsearch;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each request goes through handle, which reads the body and routes it by path segments in answer
 * while holding this instance's lock, so every index lives in one map with no shards or refresh
 * delay: a document indexed by bulk is visible to the next search at once, whereas Elasticsearch
 * shows it only after a refresh.
 */
public final class StandInServer {
    private final HttpServer server;
    private final Map<String, Index> indices = new TreeMap<>();

    private static final class Index {
        final JsonObject mappings;
        final Map<String, JsonObject> docs = new LinkedHashMap<>();

        Index(JsonObject mappings) {
            this.mappings = mappings;
        }
    }

    /** An answer: HTTP status and JSON body (null for none). */
    private static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a cluster on the port of localhost, 0 for a free one. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        for (String port : args) {
            System.out.println("Elasticsearch stand-in listening on localhost:" + start(Integer.parseInt(port)).getPort());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getQuery(), body);
            }
        } catch (RuntimeException e) {
            reply = error(400, "parse_exception", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.body == null ? new byte[0] : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(bytes);
            }
        }
    }

    private Reply answer(String method, String path, String query, String body) {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String last = parts[parts.length - 1];
        if (parts[0].equals("_cat") && parts.length >= 2 && parts[1].equals("indices") && method.equals("GET")) {
            return catIndices(parts.length > 2 ? parts[2] : "*");
        }
        if (last.equals("_bulk") && (method.equals("POST") || method.equals("PUT"))) {
            return bulk(parts.length > 1 ? parts[0] : null, body);
        }
        if (parts.length == 1 && !parts[0].startsWith("_")) {
            switch (method) {
                case "HEAD":
                    return new Reply(indices.containsKey(parts[0]) ? 200 : 404, null);
                case "PUT":
                    return createIndex(parts[0], body);
                case "DELETE":
                    return indices.remove(parts[0]) == null ? missing(parts[0]) : acknowledged();
                default:
                    break;
            }
        }
        if (parts.length == 2 && last.equals("_mapping") && method.equals("GET")) {
            return mapping(parts[0]);
        }
        if (parts.length == 2 && last.equals("_search") && (method.equals("POST") || method.equals("GET"))) {
            return search(parts[0], query, body);
        }
        return error(400, "illegal_argument_exception", "no handler for " + method + " " + path);
    }

    private Reply catIndices(String patterns) {
        JsonArray rows = new JsonArray();
        for (Map.Entry<String, Index> index : indices.entrySet()) {
            for (String pattern : patterns.split(",")) {
                // Rows are always JSON with fixed health and status, whatever format parameter is
                // sent, unlike Elasticsearch, whose _cat endpoints answer a plain-text table
                // unless format=json is asked for.
                if (Pattern.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"), index.getKey())) {
                    JsonObject row = new JsonObject();
                    row.addProperty("health", "green");
                    row.addProperty("status", "open");
                    row.addProperty("index", index.getKey());
                    row.addProperty("docs.count", String.valueOf(index.getValue().docs.size()));
                    rows.add(row);
                    break;
                }
            }
        }
        return new Reply(200, rows);
    }

    private Reply createIndex(String name, String body) {
        // Index names are not checked here, while Elasticsearch rejects names such as ones with
        // uppercase letters.
        if (indices.containsKey(name)) {
            return error(400, "resource_already_exists_exception", "index [" + name + "] already exists");
        }
        JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        indices.put(name, new Index(request.has("mappings") ? request.getAsJsonObject("mappings") : new JsonObject()));
        JsonObject reply = acknowledged().body.getAsJsonObject();
        reply.addProperty("shards_acknowledged", true);
        reply.addProperty("index", name);
        return new Reply(200, reply);
    }

    private Reply mapping(String name) {
        Index index = indices.get(name);
        if (index == null) {
            return missing(name);
        }
        JsonObject mappings = new JsonObject();
        mappings.add("mappings", index.mappings.deepCopy());
        JsonObject reply = new JsonObject();
        reply.add(name, mappings);
        return new Reply(200, reply);
    }

    /** Hits in the order of the request's sort fields, after its search_after values, at most size (10). */
    private Reply search(String name, String query, String body) {
        Index index = indices.get(name);
        if (index == null) {
            return missing(name);
        }
        JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (request.has("query") && !request.getAsJsonObject("query").has("match_all")) {
            return error(400, "illegal_argument_exception", "only match_all queries are answered");
        }
        // Only a size in the query string is read; a size in the body and any from offset are
        // ignored, both of which Elasticsearch honours.
        int size = 10;
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("size=")) {
                size = Integer.parseInt(param.substring(5));
            }
        }
        List<String> sortFields = new ArrayList<>();
        List<Boolean> descending = new ArrayList<>();
        for (JsonElement sort : request.has("sort") ? request.getAsJsonArray("sort") : new JsonArray()) {
            if (sort.isJsonPrimitive()) {
                sortFields.add(sort.getAsString());
                descending.add(false);
            } else {
                Map.Entry<String, JsonElement> field = sort.getAsJsonObject().entrySet().iterator().next();
                JsonElement order = field.getValue().isJsonObject() ? field.getValue().getAsJsonObject().get("order")
                        : field.getValue();
                sortFields.add(field.getKey());
                descending.add(order != null && order.getAsString().equalsIgnoreCase("desc"));
            }
        }
        Comparator<JsonArray> order = (a, b) -> {
            for (int i = 0; i < sortFields.size(); i++) {
                int c = compare(a.get(i), b.get(i));
                if (c != 0) {
                    // Negating the result also flips where a missing value lands, so with desc the
                    // documents lacking the field come first here, whereas Elasticsearch's default
                    // missing is _last for either order.
                    return descending.get(i) ? -c : c;
                }
            }
            return 0;
        };
        JsonArray after = request.has("search_after") ? request.getAsJsonArray("search_after") : null;
        if (after != null && after.size() != sortFields.size()) {
            return error(400, "illegal_argument_exception", "search_after has " + after.size()
                    + " values but sort has " + sortFields.size());
        }
        List<JsonObject> hits = new ArrayList<>();
        for (Map.Entry<String, JsonObject> doc : index.docs.entrySet()) {
            JsonArray values = sortValues(doc.getValue(), sortFields);
            if (after == null || order.compare(values, after) > 0) {
                JsonObject hit = new JsonObject();
                hit.addProperty("_index", name);
                hit.addProperty("_type", "_doc");
                hit.addProperty("_id", doc.getKey());
                hit.add("_score", JsonNull.INSTANCE);
                hit.add("_source", doc.getValue().deepCopy());
                hit.add("sort", values);
                hits.add(hit);
            }
        }
        hits.sort((a, b) -> order.compare(a.getAsJsonArray("sort"), b.getAsJsonArray("sort")));
        JsonArray page = new JsonArray();
        hits.stream().limit(size).forEach(page::add);
        JsonObject hitsObject = new JsonObject();
        hitsObject.addProperty("total", index.docs.size());
        hitsObject.add("max_score", JsonNull.INSTANCE);
        hitsObject.add("hits", page);
        JsonObject reply = new JsonObject();
        reply.addProperty("took", 0);
        reply.addProperty("timed_out", false);
        reply.add("hits", hitsObject);
        return new Reply(200, reply);
    }

    private static JsonArray sortValues(JsonObject source, List<String> fields) {
        JsonArray values = new JsonArray();
        for (String field : fields) {
            JsonElement value = source.get(field);
            values.add(value == null ? JsonNull.INSTANCE : value);
        }
        return values;
    }

    /** Numbers (or numeric strings) by value, other values as text; a missing value sorts last. */
    private static int compare(JsonElement a, JsonElement b) {
        if (a.isJsonNull() || b.isJsonNull()) {
            return Boolean.compare(a.isJsonNull(), b.isJsonNull());
        }
        String x = a.getAsString();
        String y = b.getAsString();
        try {
            // Field mappings are not consulted, so a keyword field holding digits sorts by number
            // here, while Elasticsearch sorts keyword values as text.
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    /** NDJSON pairs of an index action ({"index": {"_index", "_id"}}) and the document source. */
    private Reply bulk(String defaultIndex, String body) {
        String[] lines = body.split("\n");
        JsonArray items = new JsonArray();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) {
                continue;
            }
            JsonObject action = JsonParser.parseString(lines[i]).getAsJsonObject();
            // Only index actions are taken, unlike Elasticsearch, which also takes create, update
            // and delete actions. Documents stored from earlier lines stay stored even though the
            // whole reply becomes 400, whereas Elasticsearch reports failures item by item inside
            // a 200 reply.
            if (!action.has("index") || i + 1 >= lines.length) {
                return error(400, "illegal_argument_exception", "only index actions with a source are answered: " + lines[i]);
            }
            JsonObject meta = action.getAsJsonObject("index");
            String name = meta.has("_index") ? meta.get("_index").getAsString() : defaultIndex;
            String id = meta.has("_id") ? meta.get("_id").getAsString() : UUID.randomUUID().toString();
            if (name == null) {
                return error(400, "action_request_validation_exception", "index is missing: " + lines[i]);
            }
            Index index = indices.computeIfAbsent(name, n -> new Index(new JsonObject()));
            boolean created = index.docs.put(id, JsonParser.parseString(lines[++i]).getAsJsonObject()) == null;
            JsonObject item = new JsonObject();
            item.addProperty("_index", name);
            item.addProperty("_type", "_doc");
            item.addProperty("_id", id);
            item.addProperty("result", created ? "created" : "updated");
            item.addProperty("status", created ? 201 : 200);
            JsonObject wrapped = new JsonObject();
            wrapped.add("index", item);
            items.add(wrapped);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("took", 0);
        reply.addProperty("errors", false);
        reply.add("items", items);
        return new Reply(200, reply);
    }

    private static Reply acknowledged() {
        JsonObject reply = new JsonObject();
        reply.addProperty("acknowledged", true);
        return new Reply(200, reply);
    }

    private static Reply missing(String name) {
        return error(404, "index_not_found_exception", "no such index [" + name + "]");
    }

    private static Reply error(int status, String type, String reason) {
        JsonObject cause = new JsonObject();
        cause.addProperty("type", type);
        cause.addProperty("reason", reason);
        JsonObject reply = new JsonObject();
        reply.add("error", cause);
        reply.addProperty("status", status);
        return new Reply(status, reply);
    }
}
