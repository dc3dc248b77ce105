package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * POSTs requests to the library's server: JSON, or the delimited text of the request channel.
 * The base address is the SERVER_URL preference that init writes; the system property
 * kitlocate.server.url, when set, takes its place and points the requests at another server.
 */
public class HttpRequester {

    public static final String SERVER_URL_PROPERTY = "kitlocate.server.url";

    // A reply of the request channel is groups of records of fields.
    static final String GROUP_SEPARATOR = "##&&##";
    static final String RECORD_SEPARATOR = "!!@@!!";
    static final String FIELD_SEPARATOR = "=-=-=-";

    private static final int TIMEOUT_MS = 20000;
    private static final int BULK_TIMEOUT_MS = 60000;

    private String baseAddress(final Context context) {
        String base = System.getProperty(SERVER_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            base = ManagerRegistry.getInstance().getPreferenceStore().getStringPref(context, KLConstants.SERVER_URL);
        }
        return base;
    }

    /**
     * Sends body to base + path. A bulk body (a statistics batch) gets more time; without
     * readResponse only the status counts.
     */
    public HttpResult sendJson(final Context context, final JSONObject body, final boolean bulk, final String path, final boolean readResponse) {
        return post(baseAddress(context), path, "application/json; charset=UTF-8", body.toString(), bulk, readResponse);
    }

    /**
     * Sends the request text to the target path and splits the reply into groups, records and
     * fields; null when no reply with a first field came.
     */
    public ArrayList<ArrayList<ArrayList<String>>> fetchList(final StorageAccessor storage, final String payload, final String target) {
        HttpResult result = post(baseAddress(storage.getContext()), target, "text/plain; charset=UTF-8", payload, false, true);
        if (!result.getStatus().isSuccess() || result.getResponse() == null || result.getResponse().isEmpty()) {
            return null;
        }
        ArrayList<ArrayList<ArrayList<String>>> groups = new ArrayList<ArrayList<ArrayList<String>>>();
        for (String group : result.getResponse().split(GROUP_SEPARATOR, -1)) {
            ArrayList<ArrayList<String>> records = new ArrayList<ArrayList<String>>();
            for (String record : group.split(RECORD_SEPARATOR, -1)) {
                records.add(new ArrayList<String>(Arrays.asList(record.split(FIELD_SEPARATOR, -1))));
            }
            groups.add(records);
        }
        return groups;
    }

    private HttpResult post(final String base, final String path, final String contentType, final String body, final boolean bulk, final boolean readResponse) {
        if (base == null) {
            return new HttpResult(false, null);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(bulk ? BULK_TIMEOUT_MS : TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", contentType);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            String response = success && readResponse ? read(connection.getInputStream()) : null;
            return new HttpResult(success, response);
        } catch (IOException e) {
            return new HttpResult(false, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(final InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
