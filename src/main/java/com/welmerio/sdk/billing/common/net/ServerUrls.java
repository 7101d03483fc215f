/*
 * Holds server endpoints and client settings as static fields, and performs the HTTP and HTTPS
 * requests that use them. getInstance builds the shared SSLContext, and isReady fetches
 * BootAddress and stores the body in allUrl for requestHttps. JsonParser.parseAll fills queryUrl,
 * which post then queries with a sequenceId. The request methods never throw; failures come back
 * as marker strings ("UNCONNECT" for a status other than 200, "ERROR" for an exception, "" from
 * requestAuth), which callers must tell apart from real bodies.
 */
package com.welmerio.sdk.billing.common.net;

import android.text.TextUtils;
import android.util.Log;

import com.welmerio.sdk.billing.common.SdkConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ServerUrls {
	/**
	 * Null until parseAll sees GAME_ORDER_QUERY_NEW. Before then, post hits a NullPointerException
	 * inside its try block and returns "ERROR".
	 */
	public static String queryUrl=null;
	/**
	 * Set by isReady. While it is null, requestHttps builds "null?type=..." and new URL rejects
	 * that with a MalformedURLException, which is returned as "ERROR".
	 */
	public static String allUrl=null;
	/**
	 * Fetched over plain HTTP by isReady through requestAuth.
	 */
	public static String BootAddress="http://127.0.0.1:8070/Interface.mfg?Cmd=IGetValue&Key=BIMS_GAME_BOOT";
	public static String clientVersion = "0";
	public static String clientDownload = ""; 
	public static String clientMd5 = "";
	/**
	 * Heartbeat period as returned by parseHeartBeatFrequency, or 0 when the server value does not
	 * parse.
	 */
	public static int clientFreq = 60;
	public static String authUrl="";
	
	/**
	 * Both are created on the first getInstance call. sslContext stays null if both init attempts
	 * fail, and configureConnection then keeps the connection's default socket factory.
	 */
	private static ServerUrls sharedInstance = null;
	private static SSLContext sslContext;

	public static class TrustAnyHostnameVerifier implements HostnameVerifier  
    {  
        @Override
        public boolean verify(String hostname, SSLSession session) {  
            return true;  
        }  
    } 
	
	/**
	 * Retries initSSLContext once when it returns null. Later calls skip this block, so a context
	 * that failed on the first call is never rebuilt.
	 */
	public static ServerUrls getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new ServerUrls();
			sslContext = initSSLContext();
			if(sslContext == null){
				sslContext=initSSLContext();
			}
		}
		return sharedInstance;
	}
	
	public boolean isReady(){
		// Blocks on network I/O. requestAuth returns "" for every failure, so false means no
		// usable boot reply and any non-empty body counts as ready.
		String response = requestAuth(BootAddress);
		Log.d("ConnectPost", "GAME BOOT:"+response);
		if(!TextUtils.equals(response, "")){
			allUrl=response;
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * Appends "?" only when queryUrl lacks a trailing one. For example, base "q" and id "7" give
	 * "q?sequenceId=7". A queryUrl that is not https fails the HttpsURLConnection cast and yields
	 * "ERROR".
	 */
	public String post(String sequenceId){
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sequenceId", sequenceId));
		
		URL url = null;

        InputStream is = null;
        HttpsURLConnection conn = null;
        String rtn = null;
		try {
			String paramText = URLEncodedUtils.format(params, "UTF-8");
			String urlText =queryUrl;
			if (!urlText.endsWith("?")) {
				urlText = urlText + "?";
			}
			urlText += paramText;
			url = new URL(urlText);
			conn = (HttpsURLConnection) url.openConnection();
			configureConnection(conn);

			conn.connect();

			int code = conn.getResponseCode();
			if (code == 200) {
				is = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Reads in 10000-byte chunks until end of stream. toString() decodes with the
				// platform default charset.
				byte[] buffer = new byte[10000];
				int size;
				while ((size = is.read(buffer)) != -1) {
					body.write(buffer, 0, size);
				}
				rtn = body.toString();
			}else{
				rtn = "UNCONNECT";
			}
		} catch (Exception e) {
			rtn = "ERROR";
		} finally {
			// Runs on every path, so the stream is closed and the connection dropped even after an
			// exception.
			try {
				if (is != null) is.close();
			} catch (IOException e) {
			}
			if (conn != null) conn.disconnect();
		}
		return rtn;
	}
	
	/**
	 * Plain GET through a per-call Apache client with a 15 s connect timeout and a 10 s read
	 * timeout. It returns the body decoded as UTF-8, "UNCONNECT" for other statuses, "ERROR" on
	 * exception, and "" if execute gave null. The connection manager is shut down in finally.
	 */
	public String request(String url) {
		HttpResponse response = null;
		String json = null;
		// 建立HttpParams

		HttpParams httpParameters = new BasicHttpParams();
		// 設置連接超時，此方法配備在org.apache.http.params.HttpConnectionParams類中
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		// 設置讀取超時
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);

		// 建立執行該URL的HttpGet物件
		HttpGet httpGet = new HttpGet(url);
		// 建立HttpClient物件
		HttpClient client = new DefaultHttpClient(httpParameters);

		try {
			// 取得HttpResponse
			response = client.execute(httpGet);
			// HttpStatus.SC_OK的值就是200，判斷代碼為200時執行
			if (response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					// 取出回應字串
					json = EntityUtils.toString(response.getEntity(), "utf-8");
				} else {
					Log.e("ConnectPost", "Get(): state: " + statusCode);
					json = "UNCONNECT";
				}
			} else {
				json = "";
			}
		} catch (Exception e) {
			Log.e("ConnectPost", "getResponse occur exception:" + e.toString());
			json = "ERROR";
		} finally {
			try {
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				Log.e("ConnectPost",
						"Exception when close httpClient,e:" + e.toString());
			}
		}
		return json;
	}
	
	/**
	 * Follows the same flow as post, but against allUrl with a "type" parameter. It always adds
	 * "?" itself, so an allUrl ending in "?" gets two.
	 */
	public  String requestHttps(String type){
		
		URL url = null;

        InputStream is = null;
        HttpsURLConnection conn = null;
        String rtn = null;
		try {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("type", type));
			
			String paramText = URLEncodedUtils.format(params, "UTF-8");
			String urlText =allUrl+"?";
			
			urlText += paramText;
			url = new URL(urlText);

			Log.i("ConnectPost", "all address url:" + url);
			conn = (HttpsURLConnection) url.openConnection();
			configureConnection(conn);

			conn.connect();

			int code = conn.getResponseCode();
			Log.i("ConnectPost", "code:" + code);
			if (code == 200) {
				is = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[10000];
				int size;
				while ((size = is.read(buffer)) != -1) {
					body.write(buffer, 0, size);
				}
				rtn = body.toString();
			}else{
				rtn = "UNCONNECT";
			}
		} catch (Exception e) {
			rtn = "ERROR";
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
			}
			if (conn != null) conn.disconnect();
		}
		return rtn;
	}	
		
	/**
	 * Unlike request, every failure leaves the initial "", which isReady depends on to report
	 * false. It uses a 10 s connect timeout and a 20 s read timeout. The body is decoded with the
	 * entity's charset or the library default, not a forced UTF-8.
	 */
	public String requestAuth(String url) {
		HttpResponse response = null;
		String json = "";
		// 建立HttpParams
		HttpParams httpParameters = new BasicHttpParams();
		// 設置連接超時，此方法配備在org.apache.http.params.HttpConnectionParams類中
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		// 設置讀取超時
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);

		// 建立執行該URL的HttpGet物件
		HttpGet httpGet = new HttpGet(url);
		// 建立HttpClient物件
		HttpClient client = new DefaultHttpClient(httpParameters);

		try {
			// 取得HttpResponse
			response = client.execute(httpGet);
			// HttpStatus.SC_OK的值就是200，判斷代碼為200時執行
			if (response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				Log.i("ConnectPost", "getResponse url:"+url+",getStatusCode:"+statusCode);
				if (statusCode == HttpStatus.SC_OK) {
					// 取出回應字串
					json = EntityUtils.toString(response.getEntity());
				} else {
					Log.e("ConnectPost", "Get(): state: " +statusCode);
				}
			} else {
				json = "";
			}
		} catch (Exception e) {
			Log.e("ConnectPost", "getResponse occur exception:" + e.toString());
		} finally {
			try {
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				Log.e("ConnectPost",
						"Exception when close httpClient,e:" + e.toString());
			}
		}
		return json;
	}	

	// 配置连接
	private static void configureConnection(HttpsURLConnection conn) {
		// Applies sslContext only when it was built. The parameters travel in the URL, and no body
		// is ever written to the output stream. A ProtocolException from setRequestMethod is
		// ignored, leaving the connection's default method.
		Log.i("ConnectPost", "start initConnect:" + sslContext);
		if (sslContext != null) {
			conn.setSSLSocketFactory(sslContext.getSocketFactory());

		}
		// 设置是否从HttpURLConnection 输入，默认true
		conn.setDoInput(true);
		// 设置是否向HttpURLConnection 输出
		conn.setDoOutput(true);
		// 设置请求头信息
		conn.setRequestProperty("Accept", "*/*");
		conn.setRequestProperty("Pragma", "No-cache");
		conn.setRequestProperty("Cache-Control", "no-cache");
		conn.setRequestProperty("connection", "keep-alive");
		conn.setRequestProperty("accept-charset", "utf-8");
		conn.setRequestProperty("Content-Type", "text/xml");
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(10 * 1000);
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
		}
		conn.setRequestProperty("Charset", "utf-8");
		// 设置接受的长连接
		conn.setRequestProperty("connection", "keep-alive");
	}

	/**
	 * Loads the one keystore asset as both the client key store and the trust store. It builds
	 * X509 key and trust managers from them and returns a TLS context; any exception yields null.
	 * It reads SdkConfig.context, which must be set before getInstance is first called.
	 */
	public static SSLContext initSSLContext() {
		SSLContext ssContext = null;
		try {

			Log.i("ConnectPost", "start initsslcontext");
			ssContext = SSLContext.getInstance("TLS");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");

			Log.i("ConnectPost", "middle1 initsslcontext");
			KeyStore keyStore = KeyStore.getInstance("BKS");
			KeyStore trustStore = KeyStore.getInstance("BKS");
			Log.i("ConnectPost", "middle2 initsslcontext");
			InputStream in = SdkConfig.context.getAssets().open("server_trust.keystore");
			keyStore.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
			in.reset();
			trustStore.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
			in.close();
			Log.i("ConnectPost", "middle3 initsslcontext");
			kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());
			tmf.init(trustStore);
			Log.i("ConnectPost", "middle4 initsslcontext");
			// A null SecureRandom makes the provider use its default randomness source.
			ssContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			Log.i("ConnectPost", "end initsslcontext");

		} catch (Exception e) {
			// an uninitialized context would make every request fail
			ssContext = null;
			Log.i("ConnectPost", "init sslcontext error");
		}
		return ssContext;
	}
}
