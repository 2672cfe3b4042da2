/*
 * Talks to the cloud service over HTTP on background threads and reports results through SAILS
 * callbacks. The constructor derives a verifier string from the app's signing certificate. setKey
 * then builds three shared request headers from it, and requestBuildingInfo parses a building's
 * JSON into buildingInfo. The map-archive downloads need that order, because they read
 * buildingInfo.mapZipUrl and the headers set earlier. Each HttpClient request gets a fresh client
 * built from the one httpParams object, so timeout changes reach only requests started afterwards.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class CloudClient {

    private static final String TAG = "u";
    /**
     * Static, so one value is shared by all instances; the constructor sets it to
     * "base64-of-SHA-1;packageName", and setKey copies whatever it holds at call time into the
     * Verifier header.
     */
    private static String verifierKey;

    /**
     * Package-visible and static; the paths below and the map-archive URL built in
     * requestBuildingInfo are appended to it, so changing it moves every later request.
     */
    static String baseUrl = "https://cloud.service.example";
    private static String buildingPath = "/building/read/";
    private static String mapZipPath = "/building/getMapzip?mapzip=";
    private static String globalVersionPath = "/sdk/globalVersion/read";

    /**
     * Filled by fetchGlobalVersion from the response's "android" field.
     */
    private static String androidVersion;

    /**
     * Shared by every HttpClient this class creates; redirecting is turned off here, which is why
     * a 302 reaches the status checks below as an ordinary result instead of being followed.
     */
    private final BasicHttpParams httpParams;

    private File cacheDir = null;
    private File tempDir = null;
    /**
     * Static array shared across all instances; it stays empty until setKey fills it, and
     * authenticated requests send whichever key was set last.
     */
    private static Header[] headers = new Header[3];
    /**
     * Replaced by a new object on each building response; the download methods read its mapZipUrl
     * and id.
     */
    BuildingInfo buildingInfo = new BuildingInfo();
    /**
     * Points to the same file as buildingInfo.mapZipFile; downloadMapZipWithProgress sets it
     * before writing, downloadMapZip after the write completes.
     */
    File mapZipFile = null;
    /**
     * Checked between chunks by downloadMapZipWithProgress only; setting it stops the copy loop,
     * leaves the partial file on disk and suppresses the completion callback.
     */
    boolean cancelled = false;
    private Context context;

    public CloudClient(Context context) {

        this.context = context;
        this.httpParams = new BasicHttpParams();
        // 10 s to connect and 20 s between socket reads; setTimeouts can later override either
        // one.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
        HttpClientParams.setRedirecting(httpParams, false);

        try {
            Log.d("Package Name: ", this.context.getPackageName());

            // Signing certificates are requested because the verifier is a hash of the
            // certificate, not of the package.
            PackageInfo info = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // If the app has several signatures, each pass overwrites verifierKey, so the last
            // certificate listed decides the value.
            for (Signature signature : info.signatures) {
                // "SHA" selects SHA-1, whose 20-byte digest is then Base64-encoded.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("Hash key:", hash);
                // Base64.DEFAULT ends its output with a line break, which would otherwise end up
                // inside the header value.
                hash = hash.replace("\n", "");
                verifierKey = hash + ";" + this.context.getPackageName();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On any failure verifierKey keeps its earlier static value, which is null if no
            // instance has ever set it.
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    /**
     * Each request builds its own DefaultHttpClient from the shared params, so no connection state
     * carries over between requests.
     */
    public static HttpClient createHttpClient(final HttpParams params) {
        return new DefaultHttpClient(params);
    }

    /**
     * Zero means leave unchanged, so setTimeouts(0, 5000) changes only the read timeout. New
     * values apply to clients created afterwards; downloadMapZipWithProgress uses
     * HttpURLConnection and never sees them.
     */
    void setTimeouts(int connectTimeoutInMillis, int socketTimeoutInMillis) {
        if(connectTimeoutInMillis != 0) {
            HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeoutInMillis);
        }
        if(socketTimeoutInMillis != 0) {
            HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutInMillis);
        }
    }

    /**
     * A connection still being set up also counts as available; with no active network
     * getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Must run before requestBuildingInfo and the map-archive downloads, which send these headers.
     * v and l are read once here, so a later change to verifierKey or SAILS.sdkVersion reaches the
     * headers only after another setKey call.
     */
    void setKey(final String s) {

        final String v = CloudClient.verifierKey;

        final String l = SAILS.sdkVersion;

        // getElements returns an empty array because each value is carried as a plain string from
        // getValue.
        headers[0] = new Header() {
            @Override
            public HeaderElement[] getElements() {
                return new HeaderElement[0];
            }

            @Override
            public String getName() {
                return "Authorization";
            }

            @Override
            public String getValue() {
                // The key passed to setKey is sent unchanged as the Authorization value.
                return s;
            }
        };
        headers[1] = new Header() {
            @Override
            public HeaderElement[] getElements() {
                return new HeaderElement[0];
            }

            @Override
            public String getName() {
                return "Verifier";
            }

            @Override
            public String getValue() {
                return v;
            }
        };

        headers[2] = new Header() {
            @Override
            public HeaderElement[] getElements() {
                return new HeaderElement[0];
            }

            @Override
            public String getName() {
                return "Version";
            }

            @Override
            public String getValue() {
                return "android;" + l;
            }
        };
    }

    /**
     * Runs on a new thread and, unlike the building and map requests, sends no headers; success
     * stores the "android" field and calls onSuccess with an empty string.
     */
    void fetchGlobalVersion(final SAILS.OnFinishCallback onFinishCallback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = createHttpClient(httpParams);
                HttpGet getRequest = new HttpGet(baseUrl + globalVersionPath);

                try {
                    HttpResponse response = httpClient.execute(getRequest);
                    int status = response.getStatusLine().getStatusCode();
                    // Any status other than 200, including an unfollowed 302, is reported as the
                    // URL plus " error!".
                    if (status == HttpStatus.SC_OK) {
                        String jsonString = EntityUtils.toString(response.getEntity());
                        JSONObject obj = new JSONObject(jsonString);
                        androidVersion = obj.getString("android");
                        Log.d(TAG,androidVersion);
                        onFinishCallback.onSuccess("");
                    } else {
                        onFinishCallback.onFailed(getRequest.getURI().toString() + " error!");
                    }
                } catch (JSONException e) {
                    // A missing "android" field and a non-JSON body both arrive here as
                    // JSONException.
                    e.printStackTrace();
                    onFinishCallback.onFailed(e.toString());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    onFinishCallback.onFailed(e.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    onFinishCallback.onFailed(e.toString());
                }
            }
        }).start();

    }

    /**
     * Fetches one building by id with the setKey headers and fills buildingInfo on a worker
     * thread; the map-archive downloads need this to succeed first.
     */
    void requestBuildingInfo(final String bid, final SAILS.OnFinishCallback f) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = createHttpClient(httpParams);
                HttpGet getRequest = new HttpGet(baseUrl + buildingPath + bid);
                getRequest.setHeaders(headers);
                try {
                    HttpResponse response = httpClient.execute(getRequest);
                    int status = response.getStatusLine().getStatusCode();
                    if (status == HttpStatus.SC_OK) {

                        String jsonString = EntityUtils.toString(response.getEntity());

                        // The old object is replaced before parsing, so when a required field is
                        // missing the JSONException leaves buildingInfo as a partly filled new
                        // object with mapZipUrl still null.
                        buildingInfo = new BuildingInfo();
                        JSONObject obj = new JSONObject(jsonString);
                        // name, _id, desc, upfloor, downfloor and pub are required: getString,
                        // getInt and getBoolean throw JSONException when a key is absent.
                        buildingInfo.name = obj.getString("name");
                        buildingInfo.id = obj.getString("_id");
                        buildingInfo.description = obj.getString("desc");
                        buildingInfo.upFloor = obj.getInt("upfloor");
                        buildingInfo.downFloor = obj.getInt("downfloor");
                        buildingInfo.published = obj.getBoolean("pub");

                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // a building without an archive keeps mapZipUrl null and the downloads
                        // refuse to start.
                        if(obj.isNull("mapzip") == false) {
                            // For example a "mapzip" value of "abc" becomes baseUrl +
                            // "/building/getMapzip?mapzip=abc".
                            buildingInfo.mapZipUrl = baseUrl + mapZipPath + obj.getString("mapzip");
                        }

                        if(obj.isNull("mapzipUpdateTime") == false) {
                            buildingInfo.mapTimestamp = obj.getString("mapzipUpdateTime");
                        }
                        f.onSuccess("");

                    } else if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
                        // Redirects are disabled, so a 302 arrives here and its body text becomes
                        // the failure message.
                        String response2 = EntityUtils.toString(response.getEntity());
                        f.onFailed(response2);
                    } else {
                        f.onFailed(getRequest.getURI().toString() + " error!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    f.onFailed(e.toString());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    f.onFailed(e.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    f.onFailed(e.toString());
                }
            }
        }).start();
    }

    /**
     * The network and archive-URL checks run on the caller's thread and report failure there. The
     * transfer runs on a new thread and reports progress as a percentage.
     */
    void downloadMapZipWithProgress(@NonNull final SAILS.OnLoadStatusCallback onLoadingStatusCallback) {
        if(!isNetworkAvailable()){
            onLoadingStatusCallback.onNetworkLoadingFailed("no internet");
            return;
        }
        // Resolved lazily on first use and then reused by the later downloads.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if(buildingInfo.mapZipUrl == null){
            onLoadingStatusCallback.onNetworkLoadingFailed("no map zip in this building");
            return ;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses HttpURLConnection instead of HttpClient, so the httpParams timeouts do
                    // not apply; only the 20 s connect timeout set below does.
                    URL url = new URL(buildingInfo.mapZipUrl);
                    final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setConnectTimeout(20000);
                    // set headers
                    connection.setRequestProperty(headers[0].getName(), headers[0].getValue());
                    // headers is filled only by setKey, so that call must come before this
                    // download starts.
                    connection.setRequestProperty(headers[1].getName(), headers[1].getValue());
                    connection.setRequestProperty(headers[2].getName(), headers[2].getValue());

                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        // getContentLength returns -1 when the server sends no length. That case
                        // and 0 are both reported as "package length error", since the percentage
                        // below divides by the length.
                        int length = connection.getContentLength();
                        if (length != 0 && length != -1) {
                            // Named after the building id in the cache directory, so each building
                            // keeps its own archive and a repeat download overwrites it.
                            String file = buildingInfo.id + ".zip";
                            buildingInfo.mapZipFile = new File(cacheDir + "/" + file);
                            mapZipFile = buildingInfo.mapZipFile;
                            OutputStream stream = new FileOutputStream(mapZipFile);
                            byte[] buffer = new byte[4096];
                            int bytesRead = -1;
                            int total = 0;
                            // read runs before cancelled is checked, so after a cancel one more
                            // chunk may be read and dropped; the loop ends at end of stream or on
                            // cancel.
                            while( ( ( bytesRead = inputStream.read(buffer)) != -1) && !cancelled){
                                stream.write(buffer, 0, bytesRead);
                                total += bytesRead;
                                // Widened to long so total * 100 cannot overflow an int:
                                // 30,000,000 bytes times 100 is 3,000,000,000, above
                                // Integer.MAX_VALUE. With length 10,000 and a first chunk of 4,096
                                // bytes this gives 409,600 / 10,000 = 40.
                                onLoadingStatusCallback.onNetworkLoadingProgress(false, (int) ((long) total * 100 / length));
                            }
                            stream.flush();
                            stream.close();
                            inputStream.close();
                            // Completion is signalled as progress(true, 100); a cancelled download
                            // gets neither this nor a failure callback.
                            if(!cancelled){
                                onLoadingStatusCallback.onNetworkLoadingProgress(true,100);
                            }
                        } else {
                            onLoadingStatusCallback.onNetworkLoadingFailed("package length error");
                        }
                    } else {
                        // Any status other than 200 lands here with a fixed message.
                        onLoadingStatusCallback.onNetworkLoadingFailed("network error!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onLoadingStatusCallback.onNetworkLoadingFailed(e.toString());
                }
            }

        }).start();
    }


    /**
     * Same preconditions as downloadMapZipWithProgress, but the body is written in one step
     * through HttpClient with no progress reports, and success is signalled with onSuccess("").
     */
    void downloadMapZip(final SAILS.OnFinishCallback onFetchFinishCallback) {
        if(!isNetworkAvailable()){
            onFetchFinishCallback.onFailed("no internet");
            return;
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if(buildingInfo.mapZipUrl == null){
            onFetchFinishCallback.onFailed("no map zip in this building");
            return ;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = createHttpClient(httpParams);
                // A fixed name, so every download overwrites the previous archive whatever the
                // building, unlike the id-named file from downloadMapZipWithProgress.
                final String fileName = "map.zip";
                HttpGet getRequest = new HttpGet(buildingInfo.mapZipUrl);
                getRequest.setHeaders(headers);
                try {
                    HttpResponse response = httpClient.execute(getRequest);
                    int status = response.getStatusLine().getStatusCode();
                    // HttpURLConnection's HTTP_OK and HTTP_MOVED_TEMP have the same values, 200
                    // and 302, as the HttpStatus constants used in requestBuildingInfo.
                    if (status == HttpURLConnection.HTTP_OK) {
                        HttpEntity entity = response.getEntity();
                        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(cacheDir + "/" + fileName));
                        entity.writeTo(outputStream);
                        outputStream.flush();
                        outputStream.close();
                        // Recorded only after the write completes, so an IOException during the
                        // write leaves buildingInfo.mapZipFile unchanged.
                        buildingInfo.mapZipFile = new File(cacheDir + "/" + fileName);
                        mapZipFile = buildingInfo.mapZipFile;
                        onFetchFinishCallback.onSuccess("");
                        return;
                    } else if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
                        String response2 = EntityUtils.toString(response.getEntity());
                        onFetchFinishCallback.onFailed(response2);
                        return;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    onFetchFinishCallback.onFailed(e.toString());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    onFetchFinishCallback.onFailed(e.toString());
                    return;
                }
                // Reached only for statuses other than 200 and 302, which fail with an empty
                // message.
                onFetchFinishCallback.onFailed("");
            }
        }).start();

    }

    /**
     * Downloads any URL without the setKey headers and writes it to the app's files directory
     * rather than the cache; buildingInfo is not updated.
     */
    void downloadFile(final String url, final SAILS.OnFinishCallback onFetchFinishCallback) {
        if(!isNetworkAvailable()){
            onFetchFinishCallback.onFailed("no internet");
            return;
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = createHttpClient(httpParams);
                // Same fixed "map.zip" name as downloadMapZip, but under getFilesDir, so the two
                // files do not overwrite each other.
                final String fileName = "map.zip";
                HttpGet getRequest = new HttpGet(url);
                try {
                    HttpResponse response = httpClient.execute(getRequest);
                    int status = response.getStatusLine().getStatusCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        HttpEntity entity = response.getEntity();
                        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(context.getFilesDir(), "/" +fileName)));
                        entity.writeTo(outputStream);
                        outputStream.flush();
                        outputStream.close();
                        onFetchFinishCallback.onSuccess("");
                        return;
                    } else if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
                        String response2 = EntityUtils.toString(response.getEntity());
                        onFetchFinishCallback.onFailed(response2);
                        return;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    onFetchFinishCallback.onFailed(e.toString());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    onFetchFinishCallback.onFailed(e.toString());
                    return;
                }
                // Statuses other than 200 and 302 end here with an empty failure message.
                onFetchFinishCallback.onFailed("");
            }
        }).start();

    }
}
