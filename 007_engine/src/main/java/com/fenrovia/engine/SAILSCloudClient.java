/*
 * Talks to a map cloud server over HTTP: it reads the global SDK version, reads one building
 * record into the shared building field, and downloads map zip files into the app's cache or files
 * directory. Each network call runs on a new thread and reports through the caller's callback on
 * that thread, not the caller's. The constructor derives a Verifier string from the app's signing
 * certificate and package name, and setToken turns it and an API key into three static headers.
 * Call setToken after construction, or the Verifier header carries null. Call getBuildingInfo
 * before downloadCurrentBuildingZip, which reads the map link it stores.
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
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class SAILSCloudClient {

    /**
     * Timeouts and the redirect flag shared by every HttpClient this instance creates.
     * setConnectionAndSocketTimeout edits it in place, so only clients created after that call see
     * the new values.
     */
    private final BasicHttpParams httpParameters;
    private Context context;
    /**
     * Filled lazily from context.getCacheDir() by the first download method that runs.
     */
    private File cacheDir = null;
    private File map_zip_link = null;
    /**
     * Authorization, Verifier and Version headers in that order. The array is static, so all
     * instances share it, and each slot stays null until setToken runs.
     */
    private static Header[] mToken = new Header[3];
    /**
     * Holds "<Base64 SHA digest>;<package name>". It is static, so the most recent constructor's
     * value wins. When a package has several signatures, the digest of the last one is kept.
     */
    private static String mVerifier = null;
    /**
     * Holds the "android" field of the global version response. It is written by getGlobalVersion
     * and logged.
     */
    private static String mGlobalVersion = null;

    private static final String TAG = SAILSCloudClient.class.getSimpleName();

    /**
     * Base of every request URL. It is public and static, so setCloudUrl on any instance changes
     * it for all of them.
     */
    public static String SAILS_URI = "https://maps-cloud.example";
    private static String READ_BUILDING = "/building/read/";
    private static String READ_GLOBAL_VERSION = "/sdk/globalVersion/read";
    /**
     * The building's "mapzip" value is appended directly after this query key.
     */
    private static String BUILDING_MAP_ZIP_PATH = "/building/getMapzip?mapzip=";

    /**
     * Replaced by a new object on each successful status in getBuildingInfo. The download threads
     * read id and map_zip_link from whichever object is current when they run.
     */
    SAILSBuilding building = new SAILSBuilding();
    File mapzip = null;
    /**
     * Checked once per 4096-byte chunk in the progress-reporting download. When it is true, the
     * copy loop stops and no completion progress is sent.
     */
    boolean cancelLoadingBuilding = false;

    public void setCloudUrl(String cloudUrl) {
        SAILSCloudClient.SAILS_URI = cloudUrl;
    }

    public SAILSCloudClient(final Context context) {
        this.context = context;
        httpParameters = new BasicHttpParams();

        // Connect timeout is 10 s and socket timeout is 20 s. Redirects are off so that a 302
        // reaches the status checks below, which hand the body to onFailed instead of following
        // it.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 20000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClientParams.setRedirecting(httpParameters, false);

        try{
            Log.d("Package Name: ", this.context.getPackageName());

            // Each signing certificate is hashed with "SHA", which the JDK resolves to SHA-1.
            // Base64.DEFAULT ends its output with a line break, and that break is stripped before
            // the header value is built.
            PackageInfo info = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String something = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("Hash key:", something);
                something = something.replace("\n", "");
                mVerifier = something + ";" + this.context.getPackageName();
            }
        }
        catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        }
        catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        }
        catch (Exception e){
            Log.e("exception", e.toString());
        }
    }

    /**
     * A zero argument means "keep the current value". For example, (0, 30000) changes only the
     * socket timeout and leaves the connect timeout alone.
     */
    void setConnectionAndSocketTimeout(int timeoutConnection, int timeoutSocket) {
        if (timeoutConnection != 0) HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        if (timeoutSocket != 0) HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    }

    /**
     * Reports true while a network is still connecting, not only once it is connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        else
            return false;
    }

    /**
     * mVerifier and the SDK version are captured into finals at call time. A later constructor
     * therefore changes the Verifier header only after setToken is called again. The Version value
     * has the form "android;<sdk version>".
     */
    void setToken(final String apiKey) {
        final String verifier = mVerifier;
        final String sdkVersion = SAILS.SDK_VERSION;
        mToken[0] = new Header() {
            @Override
            public String getName() {
                return "Authorization";
            }

            @Override
            public String getValue() {
                return apiKey;
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
        mToken[1] = new Header() {
            @Override
            public String getName() {
                return "Verifier";
            }

            @Override
            public String getValue() {
                return verifier;
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
        mToken[2] = new Header() {
            @Override
            public String getName() {
                return "Version";
            }

            @Override
            public String getValue() {
                return "android;" + sdkVersion;
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
    }

    /**
     * No auth headers are sent here. A missing "android" key raises JSONException and ends in
     * onFailed, and any non-200 status reports the request URI.
     */
    void getGlobalVersion(final SAILS.OnFinishCallback onFinishCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = getNewHttpClient(httpParameters);
                HttpGet httpget = new HttpGet(SAILS_URI + READ_GLOBAL_VERSION);
                try {
                    // The https scheme is registered on port 443 with the default SSL socket
                    // factory in this fresh client's registry before the request is executed.
                    httpclient.getConnectionManager().getSchemeRegistry().register(
                            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    HttpResponse response = httpclient.execute(httpget); // Execute HTTP Get Request
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String strResult = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(strResult);
                        mGlobalVersion = jsonObject.getString("android");
                        Log.d(TAG, mGlobalVersion);
                        onFinishCallback.onSuccess("");
                    }
                    else
                        onFinishCallback.onFailed(httpget.getURI().toString() + " error!");
                } catch (JSONException e) {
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

    void getBuildingInfo(final String buildingId, final SAILS.OnFinishCallback onFinishCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = getNewHttpClient(httpParameters);
                HttpGet httpget = new HttpGet(SAILS_URI + READ_BUILDING + buildingId);
                // Sends the three mToken headers. The array holds nulls until setToken has run.
                httpget.setHeaders(mToken);
                try {
                    httpclient.getConnectionManager().getSchemeRegistry().register(
                            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    HttpResponse response = httpclient.execute(httpget); // Execute HTTP Get Request
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String strResult = EntityUtils.toString(response.getEntity());
                        // The new object replaces the field before parsing. If a required key such
                        // as "upfloor" is missing, the JSONException leaves a partly filled
                        // building in place and calls onFailed.
                        building = new SAILSBuilding();
                        JSONObject jsonObject = new JSONObject(strResult);
                        building.name = jsonObject.getString("name");
                        building.id = jsonObject.getString("_id");
                        building.description = jsonObject.getString("desc");
                        building.upFloorNumber = jsonObject.getInt("upfloor");
                        building.downFloorNumber = jsonObject.getInt("downfloor");
                        building.isPublic = jsonObject.getBoolean("pub");
                        // The link is set only when "mapzip" is present and not null; otherwise it
                        // stays null, and the download methods reply "no map zip in this
                        // building". For example, mapzip "abc" gives SAILS_URI +
                        // "/building/getMapzip?mapzip=abc".
                        if (!jsonObject.isNull("mapzip"))
                            building.map_zip_link = SAILS_URI + BUILDING_MAP_ZIP_PATH + jsonObject.getString("mapzip");
                        if (!jsonObject.isNull("mapzipUpdateTime"))
                            building.timestamp = jsonObject.getString("mapzipUpdateTime");
                        onFinishCallback.onSuccess("");
                    }
                    else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                        String strResult = EntityUtils.toString(response.getEntity());
                        onFinishCallback.onFailed(strResult);
                    }
                    else
                        onFinishCallback.onFailed(httpget.getURI().toString() + " error!");
                } catch (JSONException e) {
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
     * The online and link checks run on the caller's thread, so those failures are reported before
     * this method returns. Only the transfer itself is threaded.
     */
    void downloadCurrentBuildingZip(@NonNull final SAILS.OnLoadStatusCallback callback) {
        if (!isOnline()) {
            callback.onNetworkLoadingFailed("no internet");
            return;
        }

        if (cacheDir == null)
            cacheDir = context.getCacheDir();

        if (building.map_zip_link == null) {
            callback.onNetworkLoadingFailed("no map zip in this building");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    URL url = new URL(building.map_zip_link);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(20000); //milliseconds
                    // Copies the three headers onto the connection, so setToken must already have
                    // filled mToken.
                    connection.setRequestProperty(mToken[0].getName(), mToken[0].getValue());
                    connection.setRequestProperty(mToken[1].getName(), mToken[1].getValue());
                    connection.setRequestProperty(mToken[2].getName(), mToken[2].getValue());
                    if (connection.getResponseCode() == 200) {
                        inputStream = connection.getInputStream();
                        int totalLength = connection.getContentLength();

                        // A content length of -1 means the length is unknown. It and 0 are
                        // rejected because the progress formula divides by it. Returning here
                        // still runs the finally block.
                        if ((totalLength == 0 || totalLength == -1)) {
                            callback.onNetworkLoadingFailed("package length error");
                            return;
                        }

                        String name = building.id + ".zip";
                        // The file is named after the building id, for example "B1.zip" in the
                        // cache dir, and any earlier file with that name is overwritten.
                        building.map_zip = new File(cacheDir + "/" + name);
                        mapzip = building.map_zip;

                        outputStream = new FileOutputStream(mapzip);
                        byte[] buffer = new byte[4096];
                        int length = 0;
                        int sum = 0;
                        while ((length = inputStream.read(buffer)) != -1 && !cancelLoadingBuilding) {
                            outputStream.write(buffer, 0, length);
                            sum += length;
                            // Progress is an integer percentage. For example, sum 8192 of
                            // totalLength 20000 gives 819200 / 20000 = 40.
                            callback.onNetworkLoadingProgress(false, sum*100/totalLength);
                        }
                        outputStream.flush();
                        // After a cancel, the partial file stays on disk and the callback gets
                        // neither completion nor failure.
                        if (!cancelLoadingBuilding)
                            callback.onNetworkLoadingProgress(true, 100);
                    }
                    else {
                        callback.onNetworkLoadingFailed("network error!");
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onNetworkLoadingFailed(e.toString());
                } finally {
                    // The streams are closed and the connection released on every path, including
                    // the early returns.
                    if (outputStream != null) try { outputStream.close(); } catch (IOException ignored) { }
                    if (inputStream != null) try { inputStream.close(); } catch (IOException ignored) { }
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * This overload has no progress reporting. It always writes "map.zip" in the cache dir,
     * whatever the building id, and then points building.map_zip and mapzip at that file.
     */
    void downloadCurrentBuildingZip(final SAILS.OnFinishCallback onFinishCallback) {
        if (!isOnline()) {
            onFinishCallback.onFailed("no internet");
            return;
        }

        if (cacheDir == null)
            cacheDir = context.getCacheDir();

        if (building.map_zip_link == null) {
            onFinishCallback.onFailed("no map zip in this building");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = getNewHttpClient(httpParameters);
                String name = "map.zip"; HttpGet httpget = new HttpGet(building.map_zip_link);
                httpget.setHeaders(mToken);
                try {
                    httpclient.getConnectionManager().getSchemeRegistry().register(
                            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    HttpResponse response = httpclient.execute(httpget); // Execute HTTP Get Request
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(cacheDir + "/" + name));
                        entity.writeTo(bout);
                        bout.flush(); bout.close();
                        building.map_zip = new File(cacheDir + "/" + name);
                        mapzip = building.map_zip;
                        onFinishCallback.onSuccess("");
                    }
                    else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                        String strResult = EntityUtils.toString(response.getEntity());
                        onFinishCallback.onFailed(strResult);
                    }
                    else
                        onFinishCallback.onFailed("");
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
     * This method takes any URL, sends no auth headers, and writes "map.zip" under the files dir
     * rather than the cache. It leaves building and mapzip untouched; cacheDir is filled but not
     * used.
     */
    void downloadBuildingUrlZip(final String url, final SAILS.OnFinishCallback onFinishCallback) {
        if (!isOnline()) {
            onFinishCallback.onFailed("no internet");
            return;
        }

        if (cacheDir == null)
            cacheDir = context.getCacheDir();

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = getNewHttpClient(httpParameters);
                String name = "map.zip"; HttpGet httpget = new HttpGet(url);
                try {
                    httpclient.getConnectionManager().getSchemeRegistry().register(
                            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    HttpResponse response = httpclient.execute(httpget); // Execute HTTP Get Request
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(new File(context.getFilesDir(), "/" + name)));
                        entity.writeTo(bout);
                        bout.flush(); bout.close();
                        onFinishCallback.onSuccess("");
                    }
                    else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                        String strResult = EntityUtils.toString(response.getEntity());
                        onFinishCallback.onFailed(strResult);
                    }
                    else
                        onFinishCallback.onFailed("");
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
     * Each call builds a new client bound to the given params object, so a timeout change affects
     * only clients created after it.
     */
    public static HttpClient getNewHttpClient(HttpParams httpParams) {
        return new DefaultHttpClient(httpParams);
    }
}
