/*
 * Sends one HTTPS request per call, a GET from run() or a POST from run(params), each with a
 * 10-second timeout and a socket factory from Snippet, then turns the reply into a Message for the
 * handler. The what codes are 1 success, 2 server-reported failure, 3 empty status list, 4
 * unparsable reply, unexpected kind or JSON-body failure, and 5 other transport failure. The
 * four-argument constructor must be used before either run method, because the empty one leaves
 * url and handle null.
 */
package com.rallerex.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not a Thread. Both run methods start an asynchronous request and report back as Messages whose
 * arg2 is versionOrActive, apart from the status parse, whose messages carry no arg2.
 */
public class LoginThread {
	private String url = null;
	private Handler handle;
	private int versionOrActive;
	private Context context;
	/**
	 * Written only by EASStatusJSONParse and never reset, so a reused instance starts from the
	 * previous call's value.
	 */
	public Boolean activity = false;
	public String deviceStatus = null;
	public String code = null;
	public String value = null;
	/**
	 * RallerexRegister's handlers repeat these what codes as local constants, so a change here
	 * must be made there too.
	 */
	private static final int performsuccess = 1;
	private static final int loginsuccess = 10;
	private static final int loginerror = 11;
	private static final int performerror = 2;
	private static final int REGISTER_Exception=33;
	private static final int errorJson = 4;
	private static final int errorServerUrl = 5;
	public int statusActive = 0;
	
	public LoginThread(Handler handle, String url, int versionOrActive,Context context) {
		this.url = url;
		this.handle = handle;
		this.versionOrActive = versionOrActive;
		this.context=context;
	}

	public LoginThread() {

	}

	// 获得检查状态共用同一个方法

	public void run() {

		// If building the factory throws, the error is only logged, null is passed to
		// setSSLSocketFactory and the request still goes out.
		SSLSocketFactory sslSocketFactory = null;
		try {
			sslSocketFactory = Snippet.newSSLSocketFactory(context);
		} catch (Exception e1) {
			Log.i("INFO run", "e1： " + e1);
			e1.printStackTrace();
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000); // 设置连接超时时间
		client.setSSLSocketFactory(sslSocketFactory);
		client.get(url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);
				// A GET reply is parsed only for the status check; any other kind gets what=4 with
				// arg2 set, so the handler knows which request ended.
				switch (versionOrActive) {
				case CommonString.CHECKINGACTIVITY_CHECKACTIVE:
					EASStatusJSONParse(jsonObject);
					break;
				default:
					Message mes = new Message();
					mes.what = errorJson;
					mes.arg2 = versionOrActive;
					handle.sendMessage(mes);
					break;
				}
			}
		
			// The JSON-body failure is reported as what=4 and the text-body failure below as
			// what=5, each with the Throwable's toString text in obj.
			@Override
			public void onFailure(Throwable e,JSONObject errorResponse) {
				super.onFailure(e,errorResponse);
				if (handle != null) {
					Message msg = new Message();
					msg.what = errorJson;
					msg.obj = e+"";
					msg.arg2 = versionOrActive;
					handle.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (handle != null) {
					Message mes = new Message();
					mes.what = errorServerUrl;
					mes.obj = error+"";
					mes.arg2 = versionOrActive;
					handle.sendMessage(mes);
				}
			};
		});
	}

	// 注册及获得状态
	public void run(RequestParams params) {
		SSLSocketFactory sslSocketFactory = null;
		try {
			sslSocketFactory = Snippet.newSSLSocketFactory(context);
		} catch (Exception e1) {
			Log.i("INFO run", "e1： " + e1);
			e1.printStackTrace();
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000); // 设置连接超时时间
		client.setSSLSocketFactory(sslSocketFactory);
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);
				// Registration, activation and 1004 replies share one parser because they use the
				// same success/status/msgs shape; arg2 keeps them apart.
				switch (versionOrActive) {
				case CommonString.LOGINCTIVITY_DEVICEACTIVE:
					DeviceActiveJSONParse(jsonObject);
					break;
				case CommonString.LOGINCTIVITY_DEVICEREGISTE:
					DeviceActiveJSONParse(jsonObject);
					break;
				case CommonString.LOGINCTIVITY_LOGINDEVICEACTIVE:
					DeviceActiveJSONParse(jsonObject);
					break;
				default:
					Message mes = new Message();
					mes.what = errorJson;
					mes.arg2 = versionOrActive;
					handle.sendMessage(mes);
					break;
				}
			}

			@Override
			public void onFailure(Throwable e,JSONObject errorResponse) {
				super.onFailure(e,errorResponse);
				if (handle != null) {
					Message msg = new Message();
					msg.what = errorJson;
					msg.obj = e+"";
					msg.arg2 = versionOrActive;
					handle.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (handle != null) {
					Message mes = new Message();
					mes.what = errorServerUrl;
					mes.obj = error+"";
					mes.arg2 = versionOrActive;
					handle.sendMessage(mes);
				}
			};
		});
	}

	/**
	 * 
	 * 注册或激活得到json后的响应
	 */
	private void DeviceActiveJSONParse(JSONObject jsonObject) {
		// All three keys are required: a reply like {"success":true,"status":0} with no msgs
		// throws and is reported as what=4, not as success.
		try {
			Boolean result = jsonObject.getBoolean("success");
			int status = jsonObject.getInt("status");
			JSONObject msgs = jsonObject.getJSONObject("msgs");
			// Concatenation gives the msgs object's JSON text, which becomes obj on failure, with
			// the server status in arg1.
			String message = msgs + "";
			if (result) {
				if (handle != null) {
					Message msg = new Message();
					msg.what = performsuccess;
					msg.arg2 = versionOrActive;
					handle.sendMessage(msg);
				}
			} else {
				if (handle != null) {
					Message msg = new Message();
					msg.what = performerror;
					msg.arg2 = versionOrActive;
					msg.obj = message;
					msg.arg1 = status;
					handle.sendMessage(msg);
				}
			}

		} catch (JSONException e) {
			Message msg = new Message();
			msg.what = errorJson;
			msg.arg2 = versionOrActive;
			handle.sendMessage(msg);
			e.printStackTrace();
		}
	
	}

	/**
	 * 得到设备检查json后的状态
	 * 
	 * @param jsonObject
	 */
	private void EASStatusJSONParse(JSONObject jsonObject) {

		try {
			// A reply without a content array throws and becomes what=4; messages from this parse
			// carry no arg2.
			JSONArray jsonArray = jsonObject.getJSONArray("content");
			// 根据jasonarray对象的length方法获取JSONArray的大小，然后通过opt(index)方法获得每一项
			if (jsonArray.length() == 0) {
				Message msg = new Message();
				msg.what = 3;
				handle.sendMessage(msg);
				return;
			}
			// Later entries overwrite earlier ones, so the last entry holding each key decides; if
			// none has activity, the field keeps its previous value.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
				if (jsonObject2.has("activity")) {
					activity = jsonObject2.getBoolean("activity");
				}
				if (jsonObject2.has("device")
						&& !jsonObject2.getString("device").equals("null")) {
					JSONObject jsonobjectDevice = jsonObject2.getJSONObject("device");
					deviceStatus = jsonobjectDevice.getString("deviceStatus");
				}
			}

			if (activity) {
				Message msg = new Message();
				msg.what = performsuccess;
				handle.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = performerror;
				// Example: content [{"activity":false,"device":{"deviceStatus":"130"}}] sends
				// what=2 with obj "130"; a fresh instance with no device entry sends obj null.
				msg.obj = deviceStatus;
				handle.sendMessage(msg);
			}
		} catch (JSONException e) {
			Message msg = new Message();
			msg.what = errorJson;
			handle.sendMessage(msg);
			e.printStackTrace();
		}

	}

}
