package com.fenrovia.engine;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

class LocationUploader {

    private static String serverUrl = "https://demo3.example:8080/sails/gps/receive";
    private final BasicHttpParams httpParams;
    private final String userId;

    private Context context;

    public LocationUploader(Context context) {
        this.context = context;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        userId = wifiInfo.getMacAddress().replace(":", "");
        httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpClientParams.setRedirecting(httpParams, false);

    }

    public void uploadLocation(final String floorId, final String x, final String y) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost httpPost = new HttpPost(System.getProperty("sails.tracking.url", serverUrl));
                httpPost.setParams(httpParams);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("userId", userId));
                params.add(new BasicNameValuePair("x", x));
                params.add(new BasicNameValuePair("y", y));
                params.add(new BasicNameValuePair("floorId", floorId));
                params.add(new BasicNameValuePair("timestamp", Long.toString(System.currentTimeMillis())));

                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    HttpClient httpClient = new DefaultHttpClient();

                    httpClient.execute(httpPost);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

}
