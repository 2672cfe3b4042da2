/*
 * Fetches one building's record in a blocking GET, copies its JSON fields into a new CacheFile on
 * the shared SAILSCloudClient and reports through the callback: onSuccess("") after a parsed 200,
 * otherwise onFailed with the 302 body, the status line or the exception text. The zip URL it
 * stores in building.checksum is what downloadMapZip later downloads, and downloadMapZip fails
 * when that value is null.
 */
package com.fenrovia.engine;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** Fetch building information */
final class BuildingFetcher implements Runnable {
    private SAILSCloudClient client;
    private String buildingId;
    private SAILS.OnFinishCallback callback;
    BuildingFetcher(SAILSCloudClient client, String buildingId, SAILS.OnFinishCallback callback) {
        this.client = client;
        this.buildingId = buildingId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // A new client is built on each run from client.httpParams, so the timeouts and disabled
        // redirects set there apply; the URL is the read path followed by the raw building id.
        HttpClient httpClient = SAILSCloudClient.createHttpClient(this.client.httpParams);
        HttpGet httpGet = new HttpGet(SAILSCloudClient.baseUrl + SAILSCloudClient.readPath + this.buildingId);
        httpGet.setHeaders(SAILSCloudClient.requestHeaders);
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity entity;
            JSONObject buildingJson;
            String message;
            switch (httpResponse.getStatusLine().getStatusCode()) {
                case 200:
                    entity = httpResponse.getEntity();
                    message = EntityUtils.toString(entity);
                    // client.building is replaced before parsing, so if a required key is missing,
                    // getString or getInt throws JSONException and the partly filled object stays
                    // in place while onFailed reports the error.
                    this.client.building = new CacheFile();
                    buildingJson = new JSONObject(message);
                    // Field mapping as the code has it: name to etag, _id to key, desc to url,
                    // upfloor to width, downfloor to height, pub to expired; all six keys must be
                    // present.
                    this.client.building.etag = buildingJson.getString("name");
                    this.client.building.key = buildingJson.getString("_id");
                    this.client.building.url = buildingJson.getString("desc");
                    this.client.building.width = buildingJson.getInt("upfloor");
                    this.client.building.height = buildingJson.getInt("downfloor");
                    this.client.building.expired = buildingJson.getBoolean("pub");
                    // mapzip and mapzipUpdateTime are optional; when they are absent or JSON null,
                    // checksum and message are left unset.
                    if (!buildingJson.isNull("mapzip")) {
                        this.client.building.checksum = SAILSCloudClient.mapZipUrlPrefix + buildingJson.getString("mapzip");
                    }
                    if (!buildingJson.isNull("mapzipUpdateTime")) {
                        this.client.building.message = buildingJson.getString("mapzipUpdateTime");
                    }
                    this.callback.onSuccess("");
                    break;
                // Redirects are turned off in httpParams, so a 302 arrives here and its body
                // becomes the failure message.
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    entity = httpResponse.getEntity();
                    message = EntityUtils.toString(entity);
                    this.callback.onFailed(message);
                    break;
                default:
                    this.callback.onFailed(httpResponse.getStatusLine().toString());
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.callback.onFailed(e.toString());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            this.callback.onFailed(e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            this.callback.onFailed(e.toString());
        }
    }

}
