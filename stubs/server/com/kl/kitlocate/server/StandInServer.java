/*
 * Stand-in for KitLocate's server, which is not to be had here. It serves the calls that the
 * library makes (ComConnection/Register, Update and Statistics) on a free loopback port, from its
 * own state: the app keys registered with it, its users and their device fields, the statistics
 * they uploaded, and the configuration rows (GLB) and geofences (GEO) put into it, which it hands
 * to each user that lacks them. Tests and the example start it and point the library at it with
 * the system property kitlocate.server.url.
 */
package com.kl.kitlocate.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInServer {

    /**
     * What the server keeps of one user.
     */
    public static class User {
        public final String id;
        public final String appKey;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public final List<JSONObject> statistics = new ArrayList<JSONObject>();
        public final List<JSONObject> importantUpdates = new ArrayList<JSONObject>();
        public JSONObject location;
        int deliveredGeofences = -1;

        User(final String id, final String appKey) {
            this.id = id;
            this.appKey = appKey;
        }
    }

    private final Set<String> appKeys = new HashSet<String>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<Long, String> config = new LinkedHashMap<Long, String>();
    private final Map<String, JSONArray> geofences = new LinkedHashMap<String, JSONArray>();
    private int lastUser;
    private int configVersion;
    private int geofenceVersion;
    private HttpServer server;

    /**
     * Starts on a free loopback port and returns the base address, ending in "/".
     */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ComConnection/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Stops without holding the lock: stopping waits for a request in flight, which needs it.
     */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    public synchronized void registerAppKey(final String key) {
        appKeys.add(key.toLowerCase());
    }

    public synchronized User user(final String id) {
        return users.get(id);
    }

    /**
     * Deletes a user; the client then learns of it at its next call and registers again.
     */
    public synchronized void deleteUser(final String id) {
        users.remove(id);
    }

    /**
     * Sets a configuration row, under the code of the library's configuration key.
     */
    public synchronized void putConfig(final long code, final String value) {
        config.put(code, value);
        configVersion++;
    }

    public synchronized void removeConfig(final long code) {
        config.remove(code);
        configVersion++;
    }

    /**
     * Sets a geofence: type 1 is IN and 2 OUT; radii in meters, -1 for the library's default.
     */
    public synchronized void putGeofence(final String serverId, final int type, final double latitude, final double longitude,
                                         final float pushRadius, final float nearRadius) {
        JSONArray row = new JSONArray();
        row.put(serverId).put("").put(String.valueOf(type)).put(String.valueOf(latitude)).put(String.valueOf(longitude))
                .put(String.valueOf(pushRadius)).put(String.valueOf(nearRadius)).put("").put("").put("")
                .put("").put("").put("").put("").put("1");
        geofences.put(serverId, row);
        geofenceVersion++;
    }

    public synchronized void removeGeofence(final String serverId) {
        geofences.remove(serverId);
        geofenceVersion++;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        String reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.endsWith("/Register")) {
                    reply = register(request).toString();
                } else if (path.endsWith("/Update")) {
                    reply = update(request).toString();
                } else if (path.endsWith("/Statistics")) {
                    reply = statistics(request).toString();
                } else {
                    reply = null;
                }
            }
        } catch (JSONException e) {
            reply = null;
        }
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject register(final JSONObject request) throws JSONException {
        String key = request.optString("AppKey", "").toLowerCase();
        if (!appKeys.contains(key)) {
            return new JSONObject().put("Status", -1);
        }
        User user = new User("U" + (++lastUser), key);
        users.put(user.id, user);
        merge(user, request);
        return new JSONObject().put("Status", 0).put("Data", sections(user, request, true).put("UserID", user.id));
    }

    private JSONObject update(final JSONObject request) throws JSONException {
        User user = users.get(request.optString("UserID"));
        if (user == null) {
            // An unknown user has been deleted: the client registers again.
            return new JSONObject().put("Status", 5);
        }
        merge(user, request);
        return new JSONObject().put("Status", 0).put("Data", sections(user, request, false));
    }

    private JSONObject statistics(final JSONObject request) throws JSONException {
        User user = users.get(request.optString("UserID"));
        if (user == null) {
            return new JSONObject().put("Status", 5);
        }
        JSONArray rows = request.optJSONArray("statistics");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            user.statistics.add(rows.getJSONObject(i));
        }
        return new JSONObject().put("Status", 0);
    }

    /**
     * Only changed device fields arrive, so they are merged into what the user had.
     */
    private void merge(final User user, final JSONObject request) throws JSONException {
        Iterator<String> names = request.keys();
        while (names.hasNext()) {
            String field = names.next();
            Object value = request.get(field);
            if (field.equals("Location")) {
                user.location = (JSONObject) value;
            } else if (field.equals("ImportantUpdates")) {
                JSONArray updates = (JSONArray) value;
                for (int i = 0; i < updates.length(); i++) {
                    user.importantUpdates.add(updates.getJSONObject(i));
                }
            } else if (!field.equals("AppKey") && !field.equals("UserID") && !field.equals("GLBVersion")
                    && !field.equals("GeofencesDelete")) {
                user.fields.put(field, String.valueOf(value));
            }
        }
    }

    /**
     * The configuration when the client's version differs, and the geofences when this user has
     * not had their current set, or asks for it again. Each goes as a full table that replaces
     * the client's (Status 1).
     */
    private JSONObject sections(final User user, final JSONObject request, final boolean registering) throws JSONException {
        JSONObject data = new JSONObject();
        String version = String.valueOf(configVersion);
        if (registering || !version.equals(request.optString("GLBVersion", null))) {
            JSONArray table = new JSONArray();
            for (Map.Entry<Long, String> row : config.entrySet()) {
                table.put(new JSONArray().put(String.valueOf(row.getKey())).put(row.getValue()).put("1"));
            }
            data.put("GLB", section(version, table));
        }
        if (registering || user.deliveredGeofences != geofenceVersion || request.optBoolean("GeofencesDelete")) {
            JSONArray table = new JSONArray();
            for (JSONArray row : geofences.values()) {
                table.put(row);
            }
            data.put("GEO", section(String.valueOf(geofenceVersion), table));
            user.deliveredGeofences = geofenceVersion;
        }
        return data;
    }

    private static JSONObject section(final String version, final JSONArray table) throws JSONException {
        return new JSONObject().put("Status", 1).put("Data", new JSONObject().put("Version", version).put("Table", table));
    }
}
