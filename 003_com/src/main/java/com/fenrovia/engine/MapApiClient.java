/*
 * Talks to a map server over HTTP for one building: it reads a global version, reads a building
 * record into the shared building field, and downloads that building's map archive into the app's
 * cache. The constructor sets the connection timeouts and builds a verifier string from the app's
 * signing-certificate hash and package name. buildAuthHeaders must then be called with a token so
 * that authHeaders holds its three entries before fetchBuilding, downloadMap or downloadMapZip
 * run, because those methods send the entries or read them by index. fetchBuilding fills
 * building.mapZipUrl, and both map downloads stop early while it is null. Each network method
 * starts its own thread and reports through the callback from that thread.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

class MapApiClient {
    private static final String TAG = MapApiClient.class.getSimpleName();
    /**
     * Request paths. Each one is appended to baseUrl when a request is built, and mapZipPath also
     * gets the archive name from the building record.
     */
    private static String buildingReadPath = "/building/read/";
    private static String versionPath = "/sdk/globalVersion/read";
    private static String mapZipPath = "/building/getMapzip?mapzip=";
    /**
     * Not final and package-visible, and it is read each time a URL is built, so a change here
     * affects every later request.
     */
    static String baseUrl = "https://maps.example";
    /**
     * This one params object goes to every client that createHttpClient makes for this instance,
     * and setTimeouts edits it in place.
     */
    private final BasicHttpParams httpParams;
    private Context context;
    /**
     * Filled lazily with the context's cache directory by the download methods on their first
     * call.
     */
    private File cacheDir = null;
    private File downloadDir = null;

    /**
     * Static, so it is shared by every instance and overwritten by each buildAuthHeaders call.
     * Slot 0 holds Authorization, slot 1 Verifier and slot 2 Version, and downloadMapZip reads the
     * slots by these positions.
     */
    private static Header[] authHeaders = new Header[3];
    /**
     * Static and set by the constructor; when the constructor fails before the assignment, it
     * keeps whatever an earlier instance stored, or null.
     */
    private static String verifier = null;
    /**
     * Set only by fetchVersion, from the "android" key of the version response.
     */
    private static String androidVersion = null;

    // Current loaded building
    BuildingInfo building = new BuildingInfo();
    // Map file for this building
    File mapFile = null;

    /**
     * Checked after each chunk read in downloadMapZip. Setting it true stops the copy loop and
     * suppresses the final 100% progress call.
     */
    boolean cancelled = false;

    public MapApiClient(Context context) {
        this.context = context;
        httpParams = new BasicHttpParams();
        // Timeouts are in milliseconds: 10 s to connect and 20 s between reads on the socket.
        HttpConnectionParams
                .setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams,
                20 * 1000);
        // Redirects are off, so a 302 reaches fetchBuilding and the download methods as is, and
        // they pass its body to onFailed.
        HttpClientParams.setRedirecting(httpParams,
                false);

        try {
            Log.d("Package Name: ", this.context.getPackageName());

            PackageInfo info = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(), PackageManager.GET_SIGNATURES);

            // The verifier is reassigned on each pass, so when there are several signatures only
            // the last one's hash is kept.
            for (Signature signature : info.signatures) {
                // "SHA" is the standard Java name for SHA-1, so each signature gives a 20-byte
                // digest before Base64.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(),
                        Base64.DEFAULT);

                Log.d("Hash key:", keyHash);

                // Base64.DEFAULT ends its output with a line break, which would corrupt a header
                // value. The result has the form hash;packagename.
                keyHash = keyHash.replace("\n", "");
                verifier = keyHash + ";" + this.context.getPackageName();
            }
        } catch (PackageManager.NameNotFoundException e) {

            // Errors are only logged, and construction still succeeds with the verifier left as
            // described above.
            Log.e("name not found", e.toString());

        } catch (NoSuchAlgorithmException e) {

            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {

            Log.e("exception", e.toString());
        }
    }

    /**
     * Values are milliseconds, and a zero argument keeps the current setting. For example,
     * setTimeouts(0, 30000) keeps the 10 s connect timeout and raises the read timeout to 30 s.
     */
    void setTimeouts(int connect, int socket) {
        if (connect != 0) {
            HttpConnectionParams
                    .setConnectionTimeout(httpParams, connect);
        }
        if (socket != 0) {
            HttpConnectionParams.setSoTimeout(httpParams,
                    socket);
        }
    }

    /**
     * Counts a network that is still connecting as available. The download methods use this as a
     * synchronous pre-check, so their "no internet" failure reaches the callback on the caller's
     * thread.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Each header captures its value when this runs: the token, the verifier as it is now and the
     * SDK version. Calling this before the constructor has set the verifier gives a Verifier
     * header whose value is null.
     */
    void buildAuthHeaders(final String token) {
        final String hashValue = verifier;
        final String appVersion = SAILS.sdkVersion;
        authHeaders[0] = new Header() {
            @Override
            public String getName() {
                return "Authorization";
            }

            @Override
            public String getValue() {
                return token;
            }

            @Override
            public HeaderElement[] getElements()
                    throws org.apache.http.ParseException {
                // Only getName and getValue are used by the request code here, so no parsed
                // elements are supplied.
                return new HeaderElement[0];
            }
        };

        authHeaders[1] = new Header() {
            @Override
            public String getName() {
                return "Verifier";
            }

            @Override
            public String getValue() {
                return hashValue;
            }

            @Override
            public HeaderElement[] getElements()
                    throws org.apache.http.ParseException {
                return new HeaderElement[0];
            }
        };

        authHeaders[2] = new Header() {
            @Override
            public String getName() {
                return "Version";
            }

            @Override
            public String getValue() {
                // The value is "android;" followed by the SDK version, for example "android;2.1"
                // for a version of "2.1".
                return "android;" + appVersion;
            }

            @Override
            public HeaderElement[] getElements()
                    throws org.apache.http.ParseException {
                return new HeaderElement[0];
            }
        };
    }

    /**
     * Sends no auth headers. On 200 it parses the body as JSON and stores its "android" string,
     * then calls onSuccess with an empty message. Any other status reports the URL plus " error!".
     */
    void fetchVersion(final SAILS.OnFinishCallback callback) {
        Thread thread = new Thread(new Runnable() {

            public void run() {
                HttpClient client = createHttpClient(httpParams);
                HttpGet get = new HttpGet(baseUrl + versionPath);
                try {
                    HttpResponse response = client.execute(get);

                    if (response.getStatusLine().getStatusCode() != 200) {
                        callback.onFailed(get.getURI().toString()
                                + " error!");
                        return;
                    }
                    String strResult = EntityUtils.toString(response
                            .getEntity());
                    JSONObject jsObject = new JSONObject(strResult);
                    // getString throws JSONException when the key is missing, and that is routed
                    // to onFailed.
                    androidVersion = jsObject.getString("android");
                    Log.d(TAG, androidVersion);
                    callback.onSuccess("");

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                }
            }
        });
        thread.start();
    }

    /**
     * On 200 it replaces building with a record parsed from the JSON body. A 302 passes the
     * response body to onFailed, and any other status reports the URL.
     */
    void fetchBuilding(final String buildingId,
            final SAILS.OnFinishCallback callback) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpClient client = createHttpClient(httpParams);
                HttpGet get = new HttpGet(baseUrl + buildingReadPath
                        + buildingId);
                get.setHeaders(authHeaders);
                try {
                    HttpResponse response = client.execute(get);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String strResult = EntityUtils.toString(response
                                .getEntity());
                        // The new record is assigned before parsing, so a missing required key
                        // leaves building partly filled while onFailed is called.
                        building = new BuildingInfo();
                        JSONObject jsObject = new JSONObject(strResult);
                        // The name, _id, desc, upfloor, downfloor and pub keys are required; the
                        // typed getters throw JSONException when a key is absent or has the wrong
                        // type.
                        building.name = jsObject.getString("name");
                        building.id = jsObject.getString("_id");
                        building.description = jsObject.getString("desc");
                        building.upFloor = jsObject.getInt("upfloor");
                        building.downFloor = jsObject.getInt("downfloor");
                        building.published = jsObject
                                .getBoolean("pub");

                        // When mapzip is null or absent, mapZipUrl is not set here. For a mapzip
                        // of "m1" the URL becomes baseUrl + "/building/getMapzip?mapzip=m1".
                        if (!jsObject.isNull("mapzip")) {
                            building.mapZipUrl = baseUrl
                                    + mapZipPath
                                    + jsObject
                                    .getString("mapzip");
                        }

                        if (!jsObject.isNull("mapzipUpdateTime")) {
                            building.mapTimestamp = jsObject
                                    .getString("mapzipUpdateTime");
                        }
                        callback.onSuccess("");
                    } else if (response.getStatusLine().getStatusCode() == 302) {
                        String errorBody = EntityUtils.toString(response
                                .getEntity());
                        callback.onFailed(errorBody);
                    } else {
                        callback.onFailed(get.getURI().toString()
                                + " error!");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                }
            }
        });

        thread.start();
    }

    /**
     * Streams the archive with progress reporting. Uses HttpURLConnection rather than HttpClient,
     * so the timeouts in httpParams do not apply and only the 20 s connect timeout set below does.
     */
    void downloadMapZip(@NonNull final SAILS.OnLoadStatusCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onNetworkLoadingFailed("no internet");
            return;
        }
        // The cache directory is resolved once and then reused by every download method.
        if (cacheDir == null) {
            cacheDir = this.context.getCacheDir();
        }

        if (building.mapZipUrl == null) {
            callback.onNetworkLoadingFailed("no map zip in this building");
            return;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection httpUrlConnection = null;
                URL url = null;
                try {
                    url = new URL(building.mapZipUrl);

                    httpUrlConnection = (HttpURLConnection) url
                            .openConnection();
                    httpUrlConnection.setConnectTimeout(20 * 1000);
                    // Requires buildAuthHeaders to have filled all three slots, because each slot
                    // is dereferenced here.
                    httpUrlConnection.setRequestProperty(authHeaders[0].getName(),
                            authHeaders[0].getValue());
                    httpUrlConnection.setRequestProperty(authHeaders[1].getName(),
                            authHeaders[1].getValue());
                    httpUrlConnection.setRequestProperty(authHeaders[2].getName(),
                            authHeaders[2].getValue());

                    if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        callback.onNetworkLoadingFailed("network error!");
                        return;
                    }

                    InputStream inputStream = httpUrlConnection
                            .getInputStream();
                    int totalSize = httpUrlConnection.getContentLength();

                    // The length is the divisor for the percentage. A length of -1 means the
                    // server sent no Content-Length, and both -1 and 0 are rejected before any
                    // file is created.
                    if (totalSize == 0 || totalSize == -1) {
                        callback.onNetworkLoadingFailed("package length error");
                        return;
                    }

                    // The file is named after the building id and replaces any earlier file with
                    // that name; for example, id "b7" is written to the cache directory as b7.zip.
                    String outputFile = building.id + ".zip";
                    building.mapZipFile = new File(
                            cacheDir + "/" + outputFile);

                    mapFile = building.mapZipFile;

                    // opens an output stream to save into file
                    FileOutputStream outputStream = new FileOutputStream(
                            mapFile);

                    int bytesRead = -1;
                    byte[] buffer = new byte[4096];
                    int totalRead = 0;
                    // The read happens before the cancelled check, so a chunk already read when
                    // cancelled becomes true is dropped and never written.
                    while ((bytesRead = inputStream.read(buffer)) != -1
                            && !cancelled) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalRead += bytesRead;
                        // totalRead is widened to long before multiplying by 100, so the product
                        // cannot overflow an int on large files. For example, 8192 of 40960 bytes
                        // gives 819200 / 40960 = 20.
                        int percent = (int) ((long) totalRead * 100 / totalSize);
                        // Progress is reported with false after each chunk of up to 4096 bytes;
                        // true is sent only once, at the end.
                        callback.onNetworkLoadingProgress(false, percent);
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    // A cancelled download leaves a partial file at mapFile and ends with no
                    // completion callback.
                    if (!cancelled) {
                        callback.onNetworkLoadingProgress(true, 100);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onNetworkLoadingFailed(e.toString());
                }
            }
        });

        thread.start();

    }

    /**
     * Same pre-checks as downloadMapZip, but it goes through HttpClient with this instance's
     * timeouts, always writes to map.zip in the cache and reports no progress.
     */
    void downloadMap(final SAILS.OnFinishCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onFailed("no internet");
            return;
        }
        if (cacheDir == null) {
            cacheDir = this.context.getCacheDir();
        }

        if (building.mapZipUrl == null) {
            callback.onFailed("no map zip in this building");
            return;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpClient client = createHttpClient(httpParams);
                String outputFile = "map.zip";
                HttpGet get = new HttpGet(building.mapZipUrl);
                get.setHeaders(authHeaders);

                try {
                    HttpResponse response = client.execute(get);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        BufferedOutputStream bos = new BufferedOutputStream(
                                new FileOutputStream(cacheDir
                                        + "/" + outputFile));
                        entity.writeTo(bos);
                        bos.flush();
                        bos.close();
                        // mapZipFile and mapFile change only after the whole entity has been
                        // written, so a failed download leaves them as they were.
                        building.mapZipFile = new File(
                                cacheDir + "/" + outputFile);
                        mapFile = building.mapZipFile;
                        callback.onSuccess("");
                        return;
                    } else if (response.getStatusLine().getStatusCode() == 302) {
                        String errorBody = EntityUtils.toString(response
                                .getEntity());
                        callback.onFailed(errorBody);
                        return;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                }
                // Reached when the status is neither 200 nor 302; the failure message is then
                // empty.
                callback.onFailed("");
            }
        });

        thread.start();

    }

    /**
     * Fetches any URL without auth headers and writes it to map.zip in the app's files directory
     * instead of the cache. Neither building nor mapFile is changed.
     */
    void downloadFile(final String url, final SAILS.OnFinishCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onFailed("no internet");
            return;
        }
        if (cacheDir == null) {
            cacheDir = this.context.getCacheDir();
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpClient client = createHttpClient(httpParams);
                String outputFile = "map.zip";
                HttpGet get = new HttpGet(url);
                try {
                    HttpResponse response = client.execute(get);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        BufferedOutputStream bos = new BufferedOutputStream(
                                new FileOutputStream(new File(context
                                        .getFilesDir(), "/" + outputFile)));
                        entity.writeTo(bos);
                        bos.flush();
                        bos.close();
                        callback.onSuccess("");
                        return;
                    } else if (response.getStatusLine().getStatusCode() == 302) {
                        String errorBody = EntityUtils.toString(response
                                .getEntity());
                        callback.onFailed(errorBody);
                        return;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                }
                callback.onFailed("");
            }
        });

        thread.start();

    }

    /**
     * A new client is built on every call, so requests share the params object but no connections.
     */
    public static HttpClient createHttpClient(HttpParams params) {
        DefaultHttpClient client = new DefaultHttpClient(params);
        return client;
    }
}
