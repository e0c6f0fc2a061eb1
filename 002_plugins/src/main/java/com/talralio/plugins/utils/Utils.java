package com.talralio.plugins.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Posts webhook payloads and turns the glob paths of TokenAuthenticationHandler into regexes.
 */
public class Utils {
    public static final String EVENT_HEADER = "X-Talralio-Event";

    /**
     * POSTs the JSON to the URL with the event type (PUSH or PULL) in the EVENT_HEADER header, and
     * throws when the request fails or the receiver does not answer 2xx.
     */
    public static void postWebhook(String url, String type, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty(EVENT_HEADER, type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Webhook " + url + " answered HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * "**" matches any depth, none included ("/a/**" matches "/a"), "*" one path segment, and the
     * rest is literal.
     */
    public static String createRegexFromGlob(String glob) {
        StringBuilder regex = new StringBuilder();
        String[] parts = glob.split("/?\\*\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) regex.append("(/.*)?");
            String[] segments = parts[i].split("\\*", -1);
            for (int j = 0; j < segments.length; j++) {
                if (j > 0) regex.append("[^/]*");
                if (!segments[j].isEmpty()) regex.append(Pattern.quote(segments[j]));
            }
        }
        return regex.toString();
    }
}
