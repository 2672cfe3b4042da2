package com.fenrovia.engine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: runs stubs/cloud_server.py (stand-in for the cloud map server and the tracking server)
 * on a free loopback port, with a building config that the test can rewrite while the server runs.
 */
final class CloudStandIn {
    final File config;
    private Process process;
    int port;

    CloudStandIn(File dir) {
        this.config = new File(dir, "cloud.json");
    }

    /** Writes the config: one building with its token and map update time, map package = the sample B001. */
    void setBuilding(String id, String token, String updateTime) throws Exception {
        JSONObject b = new JSONObject();
        b.put("token", token);
        b.put("package", new File("src/main/assets/sample/" + id).getAbsolutePath());
        b.put("mapzipUpdateTime", updateTime);
        b.put("name", "Sample " + id);
        JSONObject buildings = new JSONObject();
        buildings.put(id, b);
        JSONObject cfg = new JSONObject();
        cfg.put("globalVersion", "2.1");
        cfg.put("buildings", buildings);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(config), StandardCharsets.UTF_8)) {
            w.write(cfg.toString());
        }
    }

    void start() throws IOException {
        ProcessBuilder pb = new ProcessBuilder("python3", "stubs/cloud_server.py", "--port", "0",
                "--config", config.getAbsolutePath());
        pb.redirectErrorStream(true);
        process = pb.start();
        BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = r.readLine();
        if (line == null || !line.startsWith("listening on ")) {
            throw new IOException("stand-in did not start: " + line);
        }
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
        Thread drain = new Thread(() -> {
            try {
                while (r.readLine() != null) { }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    String url() {
        return "http://127.0.0.1:" + port;
    }

    void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    JSONArray get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Requests served so far whose path starts with prefix. */
    JSONArray requests(String prefix) throws Exception {
        JSONArray all = get("/_stub/requests");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("path").startsWith(prefix)) {
                out.put(all.getJSONObject(i));
            }
        }
        return out;
    }
}
