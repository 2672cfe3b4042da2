/*
 * Talks to a cloud service over HTTP to read a global SDK version and a building's metadata, and
 * to download that building's map zip into app storage. The constructor builds shared connection
 * parameters and a Verifier value from the app's signing certificate, and initRequestHeaders turns
 * that value into a static header array. fetchBuilding fills the building field, and each map
 * download reads building.mapZipUrl from it, so a building must be fetched before a map is
 * downloaded. Every network call runs on a new background thread and reports only through the
 * callback passed in, so callbacks arrive off the calling thread.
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

/**
 * Not thread-safe by design: building, mapFile and cacheDir are written from worker threads and
 * read from the caller, and several fields are static, so they are shared by every instance.
 */
class CloudClient {
    private static final String TAG = CloudClient.class.getSimpleName();
    /**
     * One parameter object is reused for every client createHttpClient builds, so timeout changes
     * made here apply to clients created afterwards.
     */
    private final BasicHttpParams httpParams;
    private static String baseUrl = "https://cloud.example";
    private static String buildingPath = "/building/read/";
    private static String globalVersionPath = "/sdk/globalVersion/read";

    private Context context;
    private File cacheDir = null;
    private File dataDir  = null;
    private static String mapzipUrl = baseUrl + "/building/getMapzip?mapzip=";
    /**
     * Filled in by initRequestHeaders as Authorization, Verifier and Version, in that order;
     * downloadMapZip reads the slots by index and calls methods on them, so it needs this method
     * to have run first.
     */
    private static Header[] requestHeaders = new Header[3];
    /**
     * Format is base64 of the certificate digest, newline removed, then ";" and the package name;
     * it stays null if the constructor fails before setting it.
     */
    private static String verifierKey = null;
    /**
     * Written by fetchGlobalVersion from the response's "android" key; nothing in this class reads
     * it back.
     */
    private static String remoteAndroidVersion = null;

    /**
     * Replaced wholesale by fetchBuilding; the map downloads read its mapZipUrl and id and store
     * the saved file back into it.
     */
    BuildingInfo building = new BuildingInfo();


    /**
     * Points at the last file saved by downloadMapZip or downloadMap; downloadMapFromUrl does not
     * update it.
     */
    File mapFile = null;
    /**
     * Checked once per 4096-byte chunk in downloadMapZip only; setting it stops that loop but
     * leaves the bytes already written in the file.
     */
    boolean cancelled = false;

    public CloudClient(Context context) {
        this.context = context;
        httpParams = new BasicHttpParams();
        // Defaults are a 10 s connect timeout and a 20 s read timeout; setTimeouts can override
        // either one.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
        // Redirects are turned off so a 302 reaches the status checks below, which hand its body
        // to onFailed instead of following it.
        HttpClientParams.setRedirecting(httpParams, false);
        try {
            Log.d("Package Name: ", this.context.getPackageName());
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Each signature overwrites verifierKey, so with several signatures the last one in
            // the array wins.
            for (Signature signature : packageInfo.signatures) {
                // "SHA" is the JCA name for SHA-1, so each digest is 20 bytes.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                String tempKey = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                Log.d("Hash key:", tempKey);
                // Base64.DEFAULT wraps lines and ends with a newline, which would break a header
                // value, so it is stripped.
                tempKey = tempKey.replace("\n", "");
                verifierKey = tempKey + ";" + this.context.getPackageName();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    /**
     * Zero means keep the current value, e.g. setTimeouts(5000, 0) sets a 5 s connect timeout and
     * leaves the read timeout as it was.
     */
    void setTimeouts(int connectionTimeouts, int socketTimeouts) {
        if (connectionTimeouts != 0) {
            HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeouts);
        }
        if (socketTimeouts != 0) {
            HttpConnectionParams.setSoTimeout(httpParams, socketTimeouts);
        }
    }

    public boolean isNetworkAvailable() {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable; a connection still being set
        // up counts as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Captures verifierKey and SAILS.sdkVersion now, so later changes to either are not seen until
     * this is called again; value becomes the Authorization header as given.
     */
    void initRequestHeaders(final String value) {
        final String tempKey = verifierKey;
        final String version = SAILS.sdkVersion;
        // Each header is an anonymous Header with no parsed elements; only its name and value are
        // used by HttpGet.setHeaders and by downloadMapZip.
        requestHeaders[0] = new Header() {
            @Override
            public String getName() {
                return "Authorization";
            }

            @Override
            public String getValue() {
                return value;
            }

            public HeaderElement[] getElements() { return new HeaderElement[0]; }
        };
        requestHeaders[1] = new Header() {
            @Override
            public String getName() { return "Verifier"; }

            @Override
            public String getValue() {
                return tempKey;
            }

            public HeaderElement[] getElements() { return new HeaderElement[0]; }
        };
        requestHeaders[2] = new Header() {
            @Override
            public String getName() { return "Version"; }

            @Override
            public String getValue() { return "android;" + version; }

            public HeaderElement[] getElements() { return new HeaderElement[0]; }
        };
    }

    /**
     * Sends no custom headers; on a 200 it parses the JSON body and calls onSuccess with an empty
     * string, otherwise onFailed gets the status code or the exception text.
     */
    void fetchGlobalVersion(final SAILS.OnFinishCallback callback) {
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    HttpClient client = createHttpClient(httpParams);
                    HttpGet getMethod = new HttpGet(baseUrl + globalVersionPath);
                    try {
                        HttpResponse response = client.execute(getMethod);
                        if (response.getStatusLine().getStatusCode() == 200) {
                            String content = EntityUtils.toString(response.getEntity());
                            JSONObject globalVersionData = new JSONObject(content);
                            // getString throws JSONException when the key is missing, which routes
                            // to onFailed rather than storing null.
                            remoteAndroidVersion = globalVersionData.getString("android");
                            Log.d(TAG, remoteAndroidVersion);
                        } else {
                            callback.onFailed(String.valueOf(response.getStatusLine().getStatusCode()));
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailed(e.toString());
                        return;
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        callback.onFailed(e.toString());
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onFailed(e.toString());
                        return;
                    }
                    callback.onSuccess("");
                }
            }).start();
    }

    /**
     * The building id is appended to the path as is, with no encoding.
     */
    void fetchBuilding(final String buildingId, final SAILS.OnFinishCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = createHttpClient(httpParams);
                HttpGet getMethod = new HttpGet(baseUrl + buildingPath + buildingId);
                getMethod.setHeaders(requestHeaders);
                try {
                    HttpResponse response = client.execute(getMethod);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String content = EntityUtils.toString(response.getEntity());
                        // The old building is replaced before parsing, so a JSONException partway
                        // leaves a partly filled object in the field even though onFailed is
                        // called.
                        building = new BuildingInfo();
                        JSONObject buildingData = new JSONObject(content);
                        building.name = buildingData.getString("name");
                        building.id = buildingData.getString("_id");
                        building.description = buildingData.getString("desc");
                        building.upFloor = buildingData.getInt("upfloor");
                        building.downFloor = buildingData.getInt("downfloor");
                        building.isPublic = buildingData.getBoolean("pub");
                        // mapzip is optional; when it is absent mapZipUrl stays null and both map
                        // downloads fail early with "no map zip in this building".
                        if (!buildingData.isNull("mapzip"))
                            building.mapZipUrl = mapzipUrl + buildingData.getString("mapzip");
                        if(!buildingData.isNull("mapzipUpdateTime"))
                            building.mapZipUpdateTime = buildingData.getString("mapzipUpdateTime");
                    } else if (response.getStatusLine().getStatusCode() == 302) {
                        // With redirects off, a 302 arrives here and its body text is passed to
                        // onFailed.
                        String content = EntityUtils.toString(response.getEntity());
                        callback.onFailed(content);
                        return;
                    } else {
                        callback.onFailed(String.valueOf(response.getStatusLine().getStatusCode()));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                }
                callback.onSuccess("");
            }
        }).start();
    }

    /**
     * Checks connectivity, then the map URL, before starting a thread; failures found here are
     * reported on the calling thread, later ones on the worker.
     */
    void downloadMapZip(final @NonNull SAILS.OnLoadStatusCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onNetworkLoadingFailed("no internet");
            return;
        }

        // The cache directory is looked up once and reused by later downloads.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        if (building.mapZipUrl == null) {
            callback.onNetworkLoadingFailed("no map zip in this building");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(building.mapZipUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(20 * 1000);
                    // Uses HttpURLConnection rather than HttpClient so it can stream and report
                    // progress, which means the three headers have to be copied across one by one.
                    conn.setRequestProperty(requestHeaders[0].getName(), requestHeaders[0].getValue());
                    conn.setRequestProperty(requestHeaders[1].getName(), requestHeaders[1].getValue());
                    conn.setRequestProperty(requestHeaders[2].getName(), requestHeaders[2].getValue());

                    int respCode = conn.getResponseCode();
                    if (respCode != HttpURLConnection.HTTP_OK) {
                        callback.onNetworkLoadingFailed("network error!");
                        return;
                    }
                    InputStream is = conn.getInputStream();
                    int filelength = conn.getContentLength();
                    // -1 means the server sent no length; both it and 0 are rejected because the
                    // progress percentage divides by this value.
                    if (filelength == 0 || filelength == -1) {
                        callback.onNetworkLoadingFailed("package length error");
                        return;
                    }
                    // Named after the building id, so each building keeps its own zip in the cache
                    // and a second download of the same building overwrites it.
                    String filename = building.id + ".zip";
                    building.mapZipFile = new File(cacheDir + "/" + filename);
                    mapFile = building.mapZipFile;
                    OutputStream os = new FileOutputStream(mapFile);
                    int len;
                    byte[] buffer = new byte[4096];
                    int current = 0;
                    while ((len = is.read(buffer)) != -1) {
                        if (cancelled) break;
                        os.write(buffer, 0, len);
                        current += len;
                        // Percentage of bytes received, e.g. a 8192-byte file reports 50 after the
                        // first 4096-byte read and 100 after the second.
                        int progress =  (int) (current * 100 / filelength);
                        callback.onNetworkLoadingProgress(false, progress);
                    }
                    os.flush();
                    os.close();
                    // The final progress call with true signals completion; a cancelled download
                    // gets no completion call and no failure call.
                    if (!cancelled) callback.onNetworkLoadingProgress(true, 100);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onNetworkLoadingFailed(e.toString());
                    return;
                }
            }
        }).start();
    }

    /**
     * Same preconditions as downloadMapZip, but it buffers through HttpClient, reports no
     * progress, and always saves as map.zip in the cache.
     */
    void downloadMap(final SAILS.OnFinishCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onFailed("no internet");
            return;
        }

        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        if (building.mapZipUrl == null) {
            callback.onFailed("no map zip in this building");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = createHttpClient(httpParams);
                // A fixed name, so each call overwrites the previous map.zip whatever building it
                // came from.
                final String fileName = "map.zip";
                HttpGet getMethod = new HttpGet(building.mapZipUrl);
                getMethod.setHeaders(requestHeaders);

                try {
                    HttpResponse response = client.execute(getMethod);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(cacheDir +"/"+fileName));
                        entity.writeTo(out);
                        out.flush();
                        out.close();
                        building.mapZipFile = new File(cacheDir +"/"+fileName);
                        mapFile = building.mapZipFile;
                    } else if (response.getStatusLine().getStatusCode() == 302) {
                        String content = EntityUtils.toString(response.getEntity());
                        callback.onFailed(content);
                        return;
                    } else  {callback.onFailed("");return;}
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                }
                callback.onSuccess("");
            }
        }).start();
    }

    /**
     * Downloads from any URL without the request headers and without checking building, saving to
     * the files directory instead of the cache.
     */
    void downloadMapFromUrl(final String url, final SAILS.OnFinishCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onFailed("no internet");
            return;
        }

        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = createHttpClient(httpParams);
                final String fileName = "map.zip";
                HttpGet getMethod = new HttpGet(url);

                try {
                    HttpResponse response = client.execute(getMethod);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        // The result lands in the files directory and is not recorded in building
                        // or mapFile, so callers must know its location themselves.
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(context.getFilesDir(), "/"+fileName)));
                        entity.writeTo(out);
                        out.flush();
                        out.close();
                    } else if (response.getStatusLine().getStatusCode() == 302) {
                        String content = EntityUtils.toString(response.getEntity());
                        callback.onFailed(content);
                        return;
                    } else  {callback.onFailed("");return;}
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                    return;
                }
                callback.onSuccess("");
            }
        }).start();
    }

    /**
     * Builds a fresh client for each request, sharing only the parameter object passed in.
     */
    public static HttpClient createHttpClient(HttpParams params) {
        HttpClient httpClient = new DefaultHttpClient(params);
        return httpClient;
    }
}
