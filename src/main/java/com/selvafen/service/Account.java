/*
 * Logs the device in once and keeps the returned token in a static field. login signs a request
 * built from the user id and a fresh nonce, then posts it with retries.
 */
package com.selvafen.service;

import java.net.URLEncoder;

import org.json.JSONObject;

public class Account {

	private static final String URL = "https://www.reader-service.example/reader/account/app/login";
	
	public static String token = null;
	
	private static String sendPost(String url) throws Exception {
		String res = null;
		int times = 0;
		// After each failure it sleeps 1, 2, 3, 4, then 5 seconds, and the fifth failure throws
		// once its sleep ends.
		while(true) {
			try {
				res = HttpRequest.sendPost(url);
	        	break;
			} catch(Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(1000*(times+1));
				} catch(Exception ex) {
					
				}
				if(++times >= 5) {
				    throw new RuntimeException("网络异常");
				}
			}
		}
		return res;
	}
	
	/**
	 * 账户登录获取账户Token
	 * @throws Exception
	 */
	public static String login() throws Exception {
		// Contacts the server only while token is null. An errorCode other than 200 in the reply
		// becomes a NetException.
		if(token == null) {
			String username = getUsername();
			String nonc = UUIDGenerator.generator();
			String param = "{serial:\""+username+"\",channel:\""+Utils.getChannel()+"\",product:\""+android.os.Build.PRODUCT+"\"}";
			String url = URL + "?token="+username+"&nonc="+nonc+"&signature="+Utils.getSignature(username, nonc)+"&param="+URLEncoder.encode(param,"utf-8");
			
			String result = sendPost(url);
			
			JSONObject json = new JSONObject(result);
			int errorCode = json.getInt("errorCode");
			if(errorCode == 200) {
				token = json.getJSONObject("ret").getString("token");
			} else {
				throw new NetException(errorCode, json.getString("errorMsg"));
			}
		}
		return token;
	}
	
	private static String getUsername() {
		return UserId.getUserId();
	}
	
}
