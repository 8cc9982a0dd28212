/*
 * Provides static HTTP helpers that all send a User-Agent built from the user id, channel and
 * device product. sendPost(url, params) adds the params as a query string and reads the reply
 * through sendPost(url). It then unwraps a JSON envelope in which errorCode 200 yields the ret
 * object. sendGet uses Apache HttpClient. httpDownload resumes a file with a Range request.
 */
package com.selvafen.service;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpRequest {
	
	public static final String SERVICEHOST = "http://www.reader-service.example";
	public static final String DOWNLOADHOST = "http://www.reader-service.example";
	public static final String HTTPS_SERVERHOST = "https://www.reader-service.example";
	/**
	 * 向指定 URL 发送POST方法的请求
	 * @param params 请求的参数集合
	 * @return 远程资源的响应结果
	 * @throws Exception 
	 */
	public static JSONObject sendPost(String url, Map<String, String> params) throws Exception{
		// 是否添加连接参数
		if(params!=null && params.size()>0) {
			// Values are not URL-encoded. For example, {a=1, b=2} builds url?a=1&b=2&, and the
			// trailing & is cut below. Pair order follows the map's iteration order.
			url = url + "?";
			Set<String> keys = params.keySet();
			for(String key:keys) {
				url = url + key;
				url = url + "=";
				url = url + params.get(key);
				url = url + "&";
			}
			url = url.substring(0, url.length()-1);
		}
		
		String result = sendPost(url);
		JSONObject json = new JSONObject(result);
		int errorCode = json.getInt("errorCode");
		if(errorCode == 200) {
			return json.getJSONObject("ret");
		} else {
			String errorMsg = json.getString("errorMsg");
			throw new NetException(errorCode, errorMsg);
		}
	}
	
	/**
	 * 向指定 URL 发送POST方法的请求
	 * 
	 * @param url
	 *            发送请求的 URL
	 * @return 所代表远程资源的响应结果
	 * @throws Exception 
	 */
	public static String sendPost(String url) throws Exception{
		InputStream in = null;
		ByteArrayOutputStream out = null;
		
		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection conn = realUrl.openConnection();
			
			if (conn instanceof HttpsURLConnection) {
				// For HTTPS, it installs a socket factory from a TLS context that uses the
				// platform's default managers. If that context cannot be built, the connection
				// keeps its defaults.
				final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) conn;
                SSLContext sslContext = getSSLContext();
                if (sslContext != null) {
                    SSLSocketFactory factory = sslContext.getSocketFactory();
                    httpsURLConnection.setSSLSocketFactory(factory);
                    httpsURLConnection.setHostnameVerifier(hostnameVerifier);
                }
            }

			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			
			// 增加userId参数请求头
			conn.setRequestProperty("User-Agent", "reader-"+UserId.getUserId()+"-"+Utils.getChannel()+"-"+android.os.Build.PRODUCT);
			
			// setDoOutput(true) makes HttpURLConnection send a POST rather than a GET, but no body
			// is written, so all data travels in the URL.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			
			in = new BufferedInputStream(conn.getInputStream());
			// The body is read in 10 KB chunks to end of stream, then decoded as UTF-8.
			out = new ByteArrayOutputStream(1024*1024);
			
			byte[] buff = new byte[10*1024];
			int len = 0;
			while((len = in.read(buff)) != -1) {
				out.write(buff, 0, len);
			}
			
			return new String(out.toByteArray(),"UTF-8");
		} catch(Exception e){
			e.printStackTrace();
			// Logs the exception and rethrows it unchanged, so callers that retry, such as
			// Account, see the original exception.
			throw e;
		} finally {
			try {
				if(out != null){
					out.close();
				}
				if(in != null){
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			
		}
	}
	
	public static SSLContext getSSLContext() {
		SSLContext ctx = null;
		try {
			// Passing null managers makes init use the defaults. Returns null if either step
			// throws.
			ctx = SSLContext.getInstance("TLS");
			// 使用系统默认的证书校验
			ctx.init(null, null, new SecureRandom());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ctx;
	}
	
	public static String sendGet(String url) throws Exception {
		HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet =  new HttpGet(url);
        httpGet.setHeader("User-Agent", "reader-"+UserId.getUserId()+"-"+Utils.getChannel()+"-"+android.os.Build.PRODUCT); // 增加userId参数请求头
        HttpResponse httpResponse = httpClient.execute(httpGet);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        HttpEntity httpEntity = httpResponse.getEntity();
        // A status other than 200 throws NetException with the status code and the body text.
        if(statusCode == HttpStatus.SC_OK){
            return EntityUtils.toString(httpEntity,"utf-8");
        }else{
            throw new NetException(statusCode,EntityUtils.toString(httpEntity,"utf-8"));
        }
	}
	
	public static long httpDownload(String url, File file) throws Exception {
		URLConnection conn = null;
		InputStream in = null;
		RandomAccessFile out = null;
		
		long start = 0;
		long len = 0;
		try {
			// Resumes one byte before the current end: a 1000-byte file asks for bytes=999-, and
			// an empty file asks for bytes=0-.
			if(file.length()>0){
				start = file.length()-1;
			}
			// 建立http连接，从输入流读取数据并从断点处写入本地文件
			URL uRL = new URL(url);
			conn = uRL.openConnection();
			
			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			
			// 增加userId参数请求头
			conn.setRequestProperty("User-Agent", "reader-"+UserId.getUserId()+"-"+Utils.getChannel()+"-"+android.os.Build.PRODUCT);
			
			conn.setRequestProperty("Range", "bytes="+start+"-");
			
			// 连接
			conn.connect();
			// The cast requires an http or https URL. Any status other than 200 or 206 throws
			// NetException.
			int resCode = ((HttpURLConnection) conn).getResponseCode();
			if(resCode == HttpURLConnection.HTTP_OK || resCode == HttpURLConnection.HTTP_PARTIAL) {
			} else {
				throw new NetException(resCode,"网络错误("+resCode+")");
			}
			
			String range = conn.getHeaderField("Content-Range");
			if(range == null) {
				return 0;
			}
			// Drops the "bytes " prefix of Content-Range. For example, "bytes 999-4999/5000"
			// leaves "999-4999/5000", so fullLen is 5000 and start is 999. A missing or empty
			// header, or a start at or past the last byte, returns 0 without writing.
			range = range.substring(6);
			if(range.isEmpty()) {
				return 0;
			}
			long fullLen = Long.parseLong(range.split("/")[1]);
			start = Integer.parseInt(range.split("-")[0]);
			if(start >= fullLen-1) {
				return 0;
			}
			
			in = new BufferedInputStream(conn.getInputStream(),1024*1024*1);
			out = new RandomAccessFile(file,"rw");
			// Writing starts at the offset the server reports. The return value counts only the
			// bytes written in this call, not the file size.
			out.seek(start);
			
			byte[] buff = new byte[1024*1024*4];
			int num = 0;
			while((num = in.read(buff)) != -1){
				Log.e("update", len+"-"+fullLen);
				out.write(buff, 0, num);
				len += num;
			}
			
			return len;
			
		} finally {
			try {
				if(in != null){
					in.close();
				}
				if(out != null){
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Delegates to the platform's default verifier. It is installed only together with the
            // custom socket factory.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
}
