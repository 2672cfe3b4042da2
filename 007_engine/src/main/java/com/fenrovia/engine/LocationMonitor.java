/*
 * Reports a device position to a tracking endpoint over HTTP. The constructor reads the Wi-Fi MAC
 * address once, strips its colons for use as the user id, and builds connection parameters that
 * every request shares. Each updateLocation call then starts its own thread, which form-encodes
 * the id, coordinates, floor and current time, posts them with those parameters and ignores the
 * reply.
 */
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class LocationMonitor
{
/**
 * Default endpoint, used only when the system property sails.tracking.url is unset.
 */
private static String UPDATE_LOCATION_URL = "https://demo3.locator.example:8080/sails/gps/receive";
    
    private final String macAddr;
    
    private final BasicHttpParams httpParameters;
    
    private Context context;


public LocationMonitor(Context context)
    {
        this.context = context;
        
        // Get MAC address
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        // Colons are removed, so a MAC written aa:bb:cc:dd:ee:ff is sent as aabbccddeeff.
        macAddr = wifiInf.getMacAddress().replace(":", "");

        // Setting the timeout in milliseconds
        httpParameters = new BasicHttpParams();
        // Connecting must finish within 10 seconds, and once connected each read may wait up to 20
        // seconds.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 20000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
        // Set the default redirect behavior for all client connections to false.
        HttpClientParams.setRedirecting(httpParameters, false);
    }
    
    /**
     * Returns at once; the post runs on a new thread per call, so rapid calls may send
     * concurrently and arrive out of order.
     */
    public void updateLocation(final String floorid, final String lon, final String lat)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The property is read on every call, so changing it affects later updates.
                HttpPost httpRequest = new HttpPost(System.getProperty("sails.tracking.url", UPDATE_LOCATION_URL));
                httpRequest.setParams(httpParameters);
                
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("userId", macAddr));
                // lon is sent as x and lat as y.
                params.add(new BasicNameValuePair("x", lon));
                params.add(new BasicNameValuePair("y", lat));
                params.add(new BasicNameValuePair("floorId", floorid));
                // Epoch milliseconds taken on the worker thread, not at the moment updateLocation
                // was called.
                params.add(new BasicNameValuePair("timestamp", Long.toString(System.currentTimeMillis())));
                
                try
                {
                    httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    // A new client per post; failures are only printed, so the caller never learns
                    // whether the update arrived.
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    httpclient.execute(httpRequest);
                    
                    // The response of this update is not used.
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                } catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
}
