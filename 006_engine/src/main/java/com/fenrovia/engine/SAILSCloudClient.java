package com.fenrovia.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Holds the HTTP settings, auth headers and building state that the cloud requests share. The
 * constructor sets timeouts, turns off redirects and derives a signature key from the app's
 * package signature. setAuthHeaders fills the static requestHeaders that BuildingFetcher and
 * downloadMapZip attach to their GETs. BuildingFetcher stores the fetched record in building, and
 * downloadMapZip reads building.checksum as the zip URL, saves the download to the cache directory
 * and publishes it in mapZipFile.
 */
class SAILSCloudClient {
    final static String TAG = SAILSCloudClient.class.getSimpleName();

    static String baseUrl = "https://cloud.mapservice.example";
    static String readPath = "/building/read/";
    /**
     * Built from baseUrl once at class initialization, so a later change to baseUrl does not alter
     * it.
     */
    static String mapZipUrlPrefix = baseUrl + "/building/getMapzip?mapzip=";
    /**
     * Slots for Authorization, Verifier and Version, which stay null until setAuthHeaders runs;
     * because the array is static, every instance shares it.
     */
    static Header[] requestHeaders = new Header[3];
    final BasicHttpParams httpParams;

    private Context context;
    /**
     * Static and set by the constructor, so the value setAuthHeaders captures comes from the most
     * recently constructed client.
     */
    private static String signatureKey = null;

    /**
     * Replaced by BuildingFetcher on each successful fetch; downloadMapZip reads checksum from it
     * and sets its file.
     */
    CacheFile building = new CacheFile();
    File mapZipFile = null;
    private File cacheDir = null;
    private File pendingFile = null;

    public SAILSCloudClient(Context context) {
        this.context = context;
        this.httpParams = new BasicHttpParams();
        // Defaults are 10 s to connect and 20 s of socket inactivity; with redirects disabled,
        // callers treat 302 replies as failures.
        HttpConnectionParams.setConnectionTimeout(this.httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(this.httpParams, 20 * 1000);
        HttpClientParams.setRedirecting(httpParams, false);

        try {
            Log.d("Package Name: ", context.getPackageName());
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Each signature overwrites signatureKey, so with several signatures the last one
            // wins; the value is the Base64 SHA digest with its line breaks removed, joined to the
            // package name by a semicolon.
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String _base64Hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("Hash key:", _base64Hash);
                _base64Hash = _base64Hash.replace("\n", "");
                SAILSCloudClient.signatureKey = _base64Hash + ";" + context.getPackageName();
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
     * Values are in milliseconds and take effect for clients later built from httpParams.
     */
    final void setTimeouts(int connTimeout, int soTimeout) {
        HttpConnectionParams.setConnectionTimeout(this.httpParams, connTimeout);
        HttpConnectionParams.setSoTimeout(this.httpParams, soTimeout);
    }

    /**
     * Token, key and version are captured at this call, so a later change to signatureKey or
     * SAILS.version is not seen until this runs again; each call replaces all three shared
     * headers.
     */
    final void setAuthHeaders(final String token) {
        final String key = signatureKey;
        final String version = SAILS.version;
        requestHeaders[0] = new Header() {
            public String getName() {
                return "Authorization";
            }

            public String getValue() {
                return token;
            }

            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
        requestHeaders[1] = new Header() {
            public String getName() {
                return "Verifier";
            }

            public String getValue() {
                return key;
            }

            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
        requestHeaders[2] = new Header() {
            public String getName() {
                return "Version";
            }

            public String getValue() {
                return "android;" + version;
            }

            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
    }

    final void downloadMapZip(final MapDownloadCallback callback) {
        final SAILSCloudClient client = this;
        //Check the internet
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        // No-network and no-zip failures are reported synchronously on the caller's thread, and
        // only the download runs on a new thread, so the callback may fire on either.
        if (!isConnected) {
            callback.onFailed("no internet");
            return;
        }
        if (this.cacheDir == null) { this.cacheDir = this.context.getCacheDir(); }

        //Check that the building has a map zip
        if (this.building.checksum == null) {
            callback.onFailed("no map zip in this building");
            return;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpClient client = SAILSCloudClient.createHttpClient(SAILSCloudClient.this.httpParams);
                String filename = "map.zip";
                // building.checksum holds the full zip URL that BuildingFetcher formed from
                // mapZipUrlPrefix and the mapzip field.
                HttpGet get = new HttpGet(SAILSCloudClient.this.building.checksum);
                get.setHeaders(SAILSCloudClient.requestHeaders);
                try {
                    HttpResponse resp = client.execute(get);
                    int statusCode = resp.getStatusLine().getStatusCode();

                    HttpEntity entity;
                    BufferedOutputStream bos;

                    switch (statusCode) {
                        case HttpStatus.SC_OK:
                            //Transfer the file directly from the web to the cache dir
                            entity = resp.getEntity();

                            // The path is always cacheDir/map.zip, so each download overwrites the
                            // previous one; the body is streamed straight to the file.
                            bos = new BufferedOutputStream(new FileOutputStream(SAILSCloudClient.this.cacheDir + "/" + filename));
                            entity.writeTo(bos);
                            bos.flush();
                            bos.close();

                            SAILSCloudClient.this.building.file = new File(SAILSCloudClient.this.cacheDir + "/" + filename);
                            // mapZipFile is set after the file is written and closed, and before
                            // onSuccess, so MapDownloadCallback receives the new zip.
                            SAILSCloudClient.this.mapZipFile = SAILSCloudClient.this.building.file;
                            callback.onSuccess("");
                            break;
                        case HttpStatus.SC_MOVED_TEMPORARILY:
                            entity = resp.getEntity();
                            String message = EntityUtils.toString(entity);
                            callback.onFailed(message);
                            break;
                        default:
                            // Other status codes fail with an empty message, whereas
                            // BuildingFetcher passes the status line.
                            callback.onFailed("");
                            break;
                    }
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                    callback.onFailed(e1.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    callback.onFailed(e1.toString());
                }
            }
        });
        thread.start();
    }

    /**
     * Sets HTTP/1.1 and UTF-8 on the given params, which changes the shared httpParams in place;
     * null params get a new BasicHttpParams. The thread-safe connection manager lets one client
     * serve several threads.
     */
    public static DefaultHttpClient createHttpClient(BasicHttpParams params) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            if (params == null) {
                params = new BasicHttpParams();
            }
            
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any setup error falls back to a default client that does not use the given params,
            // so the configured timeouts and redirect setting are not applied.
            return new DefaultHttpClient();
        }
    }

    /**
     * Both createSocket overrides build sockets from sslContext, so certificate checks for these
     * sockets use the platform's default trust managers rather than the empty trust store passed
     * to super.
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        private SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Use the platform's default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
