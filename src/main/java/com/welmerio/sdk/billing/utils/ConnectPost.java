/*
 * Sends blocking HTTP requests with Apache HttpClient to three endpoint URLs kept in public static
 * fields; ParseJson.parseAllAddressJSONString may overwrite the order and inquiry URLs at run
 * time. Each method builds a new DefaultHttpClient with 5000 ms connect and read timeouts and maps
 * the outcome to one string: the response body on status 200, "UNCONNECT" for any other status,
 * and "ERROR" when the request throws. Callers therefore have to check for these two markers
 * before treating the result as a server body.
 */
package com.welmerio.sdk.billing.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ConnectPost {
    /**
     * Order URL used by the twelve-argument post; it ends in '?', and replacements from ParseJson
     * keep that trailing '?'.
     */
    public static String orderHttp = "http://203.0.113.10:8081/apc-api/jx/game/order?";
    /**
     * Inquiry URL for post(String); it is replaced when the boot config supplies a
     * GAME_ORDER_QUERY entry.
     */
    public static String resultHttp = "http://203.0.113.10:8081/apc-api/jx/game/inquiry?";
    /**
     * Boot-config URL shared by get() and postAllAddress; nothing here reassigns it.
     */
    public static String getAllHttp = "http://203.0.113.10:8081/apc-api/stb/boot?";

    public static String get() {
        HttpClient client = new DefaultHttpClient();
        // The string keys are HttpClient's connection and socket timeout parameters. A server that
        // stays silent for more than 5 s makes execute throw an IOException, which becomes
        // "ERROR".
        client.getParams().setParameter("http.connection.timeout", 5000);
        client.getParams().setParameter("http.socket.timeout", 5000);
        HttpGet httpGet = new HttpGet(getAllHttp);
        String resultData = null;

        try {
            HttpResponse response = client.execute(httpGet);
            int code = response.getStatusLine().getStatusCode();
            if (code == HttpStatus.SC_OK) {

                resultData = EntityUtils.toString(response.getEntity());

            } else {
                // Any non-200 status, such as 404 or 500, discards the body.
                resultData = "UNCONNECT";

            }

        } catch (ClientProtocolException e) {
            resultData = "ERROR";

        } catch (IOException e) {
            resultData = "ERROR";

        }

        return resultData;

    }

    /**
     * Builds a UTF-8 form body from the order fields; gameId and count become decimal strings, so
     * 7 is sent as "7". Optional fields are left out when null instead of being sent empty, while
     * productId, phone and sign are always added.
     */
    public static String post(int gameId, String productId,
                              String phoneNumber, int count, String reserve, String sign,
                              String deviceCode, String deviceSno, String deviceMac,
                              String deviceWMac, String ystenId, String appUserId) {

        HttpResponse response = null;

        HttpPost httpPost = new HttpPost(orderHttp);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("gameId", gameId + ""));

        params.add(new BasicNameValuePair("productId", productId));

        params.add(new BasicNameValuePair("count", count + ""));

        params.add(new BasicNameValuePair("phone", phoneNumber));

        if (reserve != null) {
            params.add(new BasicNameValuePair("reserve", reserve));
        }

        params.add(new BasicNameValuePair("sign", sign));

        if (deviceCode != null) {
            params.add(new BasicNameValuePair("deviceCode", deviceCode));

        }

        if (deviceSno != null) {
            params.add(new BasicNameValuePair("deviceSno", deviceSno));

        }

        if (deviceMac != null) {
            params.add(new BasicNameValuePair("deviceMac", deviceMac));

        }

        if (deviceWMac != null) {
            params.add(new BasicNameValuePair("deviceWMac", deviceWMac));

        }

        if (ystenId != null) {
            params.add(new BasicNameValuePair("ystenId", ystenId));

        }

        if (appUserId != null) {
            // The form field name is appUserID, with a capital ID, which differs from the
            // parameter name.
            params.add(new BasicNameValuePair("appUserID", appUserId));

        }

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.connection.timeout", 5000);
            client.getParams().setParameter("http.socket.timeout", 5000);
            response = client.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();

            if (code == HttpStatus.SC_OK) {

                HttpEntity entity = response.getEntity();

                return (EntityUtils.toString(entity));

            } else {
                return "UNCONNECT";

            }

        } catch (Exception e) {
            // get() catches only the two checked exceptions, but here any exception becomes
            // "ERROR", including an encoding failure or a runtime one.
            return "ERROR";
        }

    }

    /**
     * Queries an order's status by its sequenceId, which is sent as the only form field; the
     * result is mapped the same way as for the order post.
     */
    public static String post(String sequenceId) {

        HttpResponse response = null;

        HttpPost httpPost = new HttpPost(resultHttp);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("sequenceId", sequenceId));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.connection.timeout", 5000);
            client.getParams().setParameter("http.socket.timeout", 5000);
            response = client.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();

            if (code == HttpStatus.SC_OK) {

                HttpEntity entity = response.getEntity();

                return (EntityUtils.toString(entity));

            } else {
                return "UNCONNECT";

            }

        } catch (Exception e) {
            return "ERROR";
        }

    }

    public static String postAllAddress(String type) {

        HttpResponse response = null;

        // POSTs a single type field to the same URL that get() fetches without parameters.
        HttpPost httpPost = new HttpPost(getAllHttp);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("type", type));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.connection.timeout", 5000);
            client.getParams().setParameter("http.socket.timeout", 5000);
            response = client.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();

            if (code == HttpStatus.SC_OK) {

                HttpEntity entity = response.getEntity();

                return (EntityUtils.toString(entity));

            } else {
                return "UNCONNECT";

            }

        } catch (Exception e) {
            return "ERROR";
        }

    }

}
