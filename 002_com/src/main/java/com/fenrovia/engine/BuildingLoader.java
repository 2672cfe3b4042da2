/*
 * Fetches building data and map archives from an HTTP server. Each request runs on a new thread
 * and reports through SAILS callbacks invoked on that worker thread. The constructor sets
 * timeouts, turns off redirects and builds an app verifier from the signing-certificate hash and
 * the package name. initAuthHeaders then fixes that verifier, an app key and SAILS.sdkVersion into
 * the shared authHeaders array. loadBuilding fills the building field, and the map downloads read
 * its mapZipUrl, so a building must load first. serverUrl, authHeaders, verifier and
 * androidVersion are static, so every instance shares them.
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
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class BuildingLoader {

    private final static String logTag = "s";

    /**
     * Request paths are appended directly to this value. The path constants begin with a slash, so
     * the base must not end with one. setServerUrl replaces it for all instances.
     */
    public static String serverUrl = "https://api.indoor.example";
    private static String buildingReadPath = "/building/read/";
    private static String versionReadPath = "/sdk/globalVersion/read";
    private static String mapZipPath = "/building/getMapzip?mapzip=";
    /**
     * initAuthHeaders fills the slots in a fixed order: Authorization, Verifier, then Version.
     * downloadMapZip reads each slot by index, so initAuthHeaders must run before it or a
     * NullPointerException follows.
     */
    private static Header[] authHeaders = new Header[3];
    /**
     * Set by the constructor and read only when initAuthHeaders runs, so it must exist before the
     * headers are built.
     */
    private static String verifier;
    /**
     * Holds the "android" field of the last successful fetchGlobalVersion response; it stays null
     * until then.
     */
    private static String androidVersion;
    /**
     * Every HttpClient is created from these shared parameters, so setTimeouts affects only
     * requests started after it is called.
     */
    private final BasicHttpParams httpParams;
    private Context context;
    /**
     * Filled lazily from context.getCacheDir() by the download methods before their worker thread
     * starts.
     */
    private File cacheDir = null;
    private File storageDir = null;
    /**
     * loadBuilding replaces this object on each 200 response. fetchMapZip and downloadMapZip read
     * mapZipUrl and buildingId from it.
     */
    Building2 building = new Building2();
    File mapFile = null;
    /**
     * Checked after each buffer in downloadMapZip's copy loop. When true, copying stops and the
     * final completion callback is not sent.
     */
    boolean cancelled = false;

    public BuildingLoader(Context context) {
        this.context = context;
        httpParams = new BasicHttpParams();
        // Connection attempts are limited to 10 seconds and socket reads to 20 seconds.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        // With redirects off, a 302 reaches the response handlers as a status code, and
        // loadBuilding and the map fetches report its body as the error text.
        HttpClientParams.setRedirecting(httpParams, false);
        try {
            Log.d("Package Name: ", context.getPackageName());
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // The "SHA" algorithm is SHA-1, which gives a 20-byte digest that Base64 encodes
                // to 28 characters.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("Hash key:", keyHash);
                // APP verifier
                String verifierKey = keyHash.replace("\n", "");
                // Each signature overwrites the value, so with several signing certificates the
                // last one's hash is kept. The result has the form hash;packageName.
                BuildingLoader.verifier = verifierKey + ";" + context.getPackageName();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Every failure is only logged. verifier then keeps its earlier value, or null if none
            // was ever set.
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    public static HttpClient createHttpClient(HttpParams params) {
        return new DefaultHttpClient(params);
    }

    void setTimeouts(int conTimeout, int soTimeout) {
        // A zero argument leaves that timeout unchanged; for example, setTimeouts(0, 5000) changes
        // only the socket timeout.
        if (conTimeout != 0) {
            HttpConnectionParams.setConnectionTimeout(httpParams, conTimeout);
        }
        if (soTimeout != 0) {
            HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
        }
    }

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available. A null active network means
        // false.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    void initAuthHeaders(final String appKey) {
        // The verifier and SDK version are copied into finals here, so later changes to them reach
        // the headers only when this method runs again.
        final String verifierValue = BuildingLoader.verifier;
        final String version = SAILS.sdkVersion;
        authHeaders[0] = new Header() {
            @Override
            public String getName() {
                return ("Authorization");
            }

            @Override
            public String getValue() {
                return (appKey);
            }

            public HeaderElement[] getElements() {
                // These headers have no structured elements, so an empty array is returned.
                return new HeaderElement[0];
            }
        };
        authHeaders[1] = new Header() {
            @Override
            public String getName() {
                return ("Verifier");
            }

            @Override
            public String getValue() {
                return (verifierValue);
            }

            public HeaderElement[] getElements() {
                return new HeaderElement[0];
            }
        };
        authHeaders[2] = new Header() {
            @Override
            public String getName() {
                return ("Version");
            }

            @Override
            public String getValue() {
                // Sent as "android;" followed by the SDK version taken when the headers were
                // built.
                return ("android;" + version);
            }

            public HeaderElement[] getElements() {
                return new HeaderElement[0];
            }
        };
    }

    void fetchGlobalVersion(final SAILS.OnFinishCallback callback) {
        Thread asyncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client is built for each call from the shared params.
                HttpClient httpClient = createHttpClient(httpParams);
                // This request sends no auth headers, unlike the building and map requests.
                HttpGet httpGet = new HttpGet(serverUrl + versionReadPath);
                try {
                    // Registers the default SSL socket factory for https on port 443 before the
                    // request runs.
                    httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    HttpResponse httpResp = httpClient.execute(httpGet);

                    // Any status other than 200, including a 302, fails with the request URI in
                    // the message.
                    if (httpResp.getStatusLine().getStatusCode() != 200) {
                        callback.onFailed(httpGet.getURI().toString() + " error!");
                        return;
                    }
                    String resp = EntityUtils.toString(httpResp.getEntity());
                    JSONObject json = new JSONObject(resp);
                    // A missing "android" key throws JSONException, which is reported through
                    // onFailed.
                    BuildingLoader.androidVersion = json.getString("android");
                    Log.d(logTag, BuildingLoader.androidVersion);
                    callback.onSuccess("");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                    callback.onFailed(e1.toString());
                } catch (IOException e2) {
                    e2.printStackTrace();
                    callback.onFailed(e2.toString());
                }
            }
        });
        asyncThread.start();
    }

    void loadBuilding(final String buildingId, final SAILS.OnFinishCallback callback) {
        Thread asyncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = createHttpClient(httpParams);
                // The building id is appended to the path as given; for example, id abc requests
                // serverUrl + "/building/read/abc".
                HttpGet httpGet = new HttpGet(serverUrl + buildingReadPath + buildingId);
                httpGet.setHeaders(authHeaders);

                try {
                    httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    HttpResponse httpResp = httpClient.execute(httpGet);
                    int status = httpResp.getStatusLine().getStatusCode();
                    if (status == 200) {
                        String json = EntityUtils.toString(httpResp.getEntity());
                        JSONObject jsonObject = new JSONObject(json);

                        // The new object replaces the field before parsing. If a key such as
                        // "upfloor" is missing, the field keeps a partly filled object while
                        // onFailed is called.
                        building = new Building2();
                        building.name = jsonObject.getString("name");
                        building.buildingId = jsonObject.getString("_id");
                        building.description = jsonObject.getString("desc");
                        building.upFloor = jsonObject.getInt("upfloor");
                        building.downFloor = jsonObject.getInt("downfloor");
                        building.published = jsonObject.getBoolean("pub");
                        // When "mapzip" is absent or null, mapZipUrl stays null and both map
                        // downloads fail early. For example, mapzip abc gives serverUrl +
                        // "/building/getMapzip?mapzip=abc".
                        if (!jsonObject.isNull("mapzip"))
                            building.mapZipUrl = serverUrl + mapZipPath + jsonObject.getString("mapzip");
                        if (!jsonObject.isNull("mapzipUpdateTime"))
                            building.mapZipUpdateTime = jsonObject.getString("mapzipUpdateTime");
                        callback.onSuccess("");
                    } else if (httpResp.getStatusLine().getStatusCode() == 302) {
                        // Because redirects are off, a 302 body is passed to the caller as the
                        // error text.
                        String errMsg = EntityUtils.toString(httpResp.getEntity());
                        callback.onFailed(errMsg);
                    } else {
                        callback.onFailed(httpGet.getURI().toString() + " error!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailed(e.toString());
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                    callback.onFailed(e1.toString());
                } catch (IOException e2) {
                    e2.printStackTrace();
                    callback.onFailed(e2.toString());
                }
            }
        });
        asyncThread.start();
    }

    void downloadMapZip(@NonNull final SAILS.OnLoadStatusCallback callback) {
        // These early checks call back on the caller's thread. Later outcomes are reported on the
        // worker thread.
        if (!isNetworkAvailable()) {
            callback.onNetworkLoadingFailed("no internet");
            return;
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (this.building.mapZipUrl == null) {
            callback.onNetworkLoadingFailed("no map zip in this building");
            return;
        }
        Thread asyncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(building.mapZipUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Only the connect timeout is set here, because this path uses
                    // HttpURLConnection rather than the shared httpParams.
                    final int CONNECTION_TIMEOUT = 20 * 1000;
                    urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);

                    // The three headers are copied one by one because HttpURLConnection takes name
                    // and value pairs rather than Header objects.
                    urlConnection.setRequestProperty(authHeaders[0].getName(), authHeaders[0].getValue());
                    urlConnection.setRequestProperty(authHeaders[1].getName(), authHeaders[1].getValue());
                    urlConnection.setRequestProperty(authHeaders[2].getName(), authHeaders[2].getValue());

                    int status = urlConnection.getResponseCode();
                    if (status == 200) {
                        InputStream is = urlConnection.getInputStream();
                        int totalSize = urlConnection.getContentLength();
                        // A length of -1 means the server sent no Content-Length. That case and an
                        // empty body are both rejected, because progress is computed as a share of
                        // totalSize.
                        if (totalSize == 0 || totalSize == -1) {
                            callback.onNetworkLoadingFailed("package length error");
                            return;
                        }
                        // The archive is named after the building id, so each building keeps its
                        // own file in the cache directory.
                        String zipFileName = building.buildingId + ".zip";
                        File zipFile = new File(cacheDir + "/" + zipFileName);
                        String cacheDirPath = cacheDir.getCanonicalPath();
                        // The canonical path must lie inside the cache directory. An id such as
                        // ../x would resolve elsewhere and be rejected. The trailing separator
                        // stops a sibling directory such as cache2 from matching the prefix cache.
                        if (!zipFile.getCanonicalPath().startsWith(cacheDirPath.endsWith(File.separator) ? cacheDirPath : cacheDirPath + File.separator)) {
                            callback.onNetworkLoadingFailed("package name error");
                            return;
                        }
                        // The file is recorded before any bytes are written, so mapFile already
                        // points to it if the copy later fails.
                        building.mapZipFile = zipFile;
                        mapFile = building.mapZipFile;
                        OutputStream fos = new FileOutputStream(mapFile);
                        byte[] buff = new byte[1024 * 4];
                        int count = 0, sizeRead = 0;
                        // The cancel flag is checked only after a read returns, so one more buffer
                        // may arrive before the loop stops.
                        while ((sizeRead = is.read(buff)) != -1 && !cancelled) {
                            fos.write(buff, 0, sizeRead);
                            count += sizeRead;
                            // Percent complete so far; for example, 2048 bytes of 8192 gives 25.
                            int progress = (int) ((count * 100) / totalSize);
                            callback.onNetworkLoadingProgress(false, progress);
                        }
                        fos.flush();
                        // The completion callback with done=true and 100 is sent only when the
                        // loop ended because the stream ran out.
                        if (!cancelled)
                            callback.onNetworkLoadingProgress(true, 100);
                    } else {
                        callback.onNetworkLoadingFailed("network error!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onNetworkLoadingFailed(e.toString());
                }
            }
        });
        asyncThread.start();
    }


    void fetchMapZip(final SAILS.OnFinishCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onFailed("no internet");
            return;
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (this.building.mapZipUrl == null) {
            callback.onFailed("no map zip in this building");
            return;
        }
        Thread asyncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpClient httpClient = createHttpClient(httpParams);
                        // A fixed name is used, so each call overwrites the previous map.zip in
                        // the cache directory, whatever the building.
                        String mapFilename = "map.zip";
                        HttpGet httpGet = new HttpGet(building.mapZipUrl);
                        httpGet.setHeaders(authHeaders);

                        try {
                            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                            HttpResponse httpResp = httpClient.execute(httpGet);
                            int status = httpResp.getStatusLine().getStatusCode();
                            if (status == 200) {
                                HttpEntity entity = httpResp.getEntity();
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheDir + "/" + mapFilename));
                                // The whole response entity is streamed to the file; unlike
                                // downloadMapZip, this path reports no progress.
                                entity.writeTo(bos);
                                bos.flush();
                                bos.close();

                                // mapZipFile and mapFile are set only after the file is fully
                                // written and closed.
                                building.mapZipFile = new File(cacheDir + "/" + mapFilename);
                                mapFile = building.mapZipFile;
                                callback.onSuccess("");
                                return;
                            } else if (httpResp.getStatusLine().getStatusCode() == 302) {
                                String errMsg = EntityUtils.toString(httpResp.getEntity());
                                callback.onFailed(errMsg);
                                return;
                            }

                        } catch (ClientProtocolException e1) {
                            e1.printStackTrace();
                            callback.onFailed(e1.toString());
                            return;
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            callback.onFailed(e2.toString());
                            return;
                        }
                        // Reached only for a status other than 200 or 302, and reports an empty
                        // message.
                        callback.onFailed("");
                    }
                }
        );
        asyncThread.start();
    }

    void downloadMapZipFromUrl(final String url, final SAILS.OnFinishCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onFailed("no internet");
            return;
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        Thread asyncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpClient httpClient = createHttpClient(httpParams);
                        String mapFilename = "map.zip";
                        // Any URL is accepted, and no auth headers are added to this request.
                        HttpGet httpGet = new HttpGet(url);

                        try {
                            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                            HttpResponse httpResp = httpClient.execute(httpGet);
                            int status = httpResp.getStatusLine().getStatusCode();
                            if (status == 200) {
                                HttpEntity entity = httpResp.getEntity();
                                // The file goes to the app's files directory rather than the
                                // cache. File(parent, "/map.zip") resolves to map.zip inside that
                                // directory.
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(context.getFilesDir(), "/" + mapFilename)));
                                entity.writeTo(bos);
                                bos.flush();
                                bos.close();
                                // Neither building.mapZipFile nor mapFile is updated here, so
                                // callers must locate the file themselves.
                                callback.onSuccess("");
                                return;
                            } else if (httpResp.getStatusLine().getStatusCode() == 302) {
                                String errMsg = EntityUtils.toString(httpResp.getEntity());
                                callback.onFailed(errMsg);
                                return;
                            }

                        } catch (ClientProtocolException e1) {
                            e1.printStackTrace();
                            callback.onFailed(e1.toString());
                            return;
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            callback.onFailed(e2.toString());
                            return;
                        }
                        // Reached only for a status other than 200 or 302, and reports an empty
                        // message.
                        callback.onFailed("");
                    }
                }
        );
        asyncThread.start();
    }

}
