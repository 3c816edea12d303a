/*
 * Registers this device with the server as a chain of asynchronous steps, each a LoginThread
 * request whose reply arrives on a Handler built for that step. registDeviceRun first checks the
 * device status: an active device reports success, status 130 or 150 reports the device as
 * disabled, and anything else triggers a registration POST, whose success triggers an activation
 * POST. Each LoginThread echoes its request kind in arg2, which deviceHandler uses to pick the
 * next step. returnHandler receives only what=1, what=2 with arg2 21 or 22 and the server status
 * in arg1, or what=3 with an error text.
 */
package com.rallerex.login;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;

public class RallerexRegister {
	private Context context;
	private Handler returnHandler;
	private String url;
	private String login_username;
	private static String typeAndroid = "1";

	public RallerexRegister(Context context, Handler returnHandler, String url,
			String login_username) {
		this.context = context;
		this.returnHandler = returnHandler;
		// /zeus is appended once here, so every request path has the form base/zeus/<path>/<device
		// id>.
		this.url = url + "/zeus";
		this.login_username = login_username;

	}

	/**
	 * Returns at once and the outcome arrives later on returnHandler; since the handlers use new
	 * Handler(), this must run on a thread with a Looper, and replies are handled on that thread.
	 */
	public void registDeviceRun() {
		checkDeviceStatus();// 检查状态
	}

	// 检查设备状态
	private void checkDeviceStatus() {
		Handler checkDeviceStatusHandler = checkDeviceStatusHandler();
		deviceActiveThread(CommonString.CHECKINGACTIVITY_CHECKACTIVE,
				checkDeviceStatusHandler, null);

	}

	private Handler checkDeviceStatusHandler() {

		// These values must match the what codes LoginThread sends, which it keeps in its own
		// private constants.
		final int performsuccess = 1;
		final int performerror = 2;
		final int creatdevicemerror = 21;
		final int actiondevicemerror = 22;
		final int errorServer = 3;
		final int errorJson = 4;
		final int creatdeviceerrorJson = 41;
		final int actiondevierrorJson = 42;
		final int errorServerUrl = 5;
		return new Handler() {
			public void handleMessage(Message msg) {
				// Every reply here is from the status check, so the error branches below forward
				// whatever arg2 it carries.
				switch (msg.what) {
				case performsuccess:
					if (RallerexRegister.this.returnHandler != null) {
						Message returnMsg = new Message();
						returnMsg.what = performsuccess;
						RallerexRegister.this.returnHandler.sendMessage(returnMsg);
					}
					break;
				case performerror:
					// A missing status (obj null) defaults to "200", which is not a disabled code,
					// so that device and any other status go on to registration.
					String deviceStatus = "200";
					if (msg.obj != null) {
						deviceStatus = (String) msg.obj;
					}
					// Example: obj "130" reaches returnHandler as what=2, arg2=21, arg1=130;
					// parseInt cannot fail because only these two strings get this far.
					if (deviceStatus != null
							&& (deviceStatus.equals("130") || deviceStatus
									.equals("150"))) {
						if (RallerexRegister.this.returnHandler != null) {
							Message returnMsg = new Message();
							returnMsg.what = performerror;
							returnMsg.arg2 = creatdevicemerror;
							returnMsg.obj = "设备被停用,请与管理员联系";
							returnMsg.arg1 = Integer.parseInt(deviceStatus);
							RallerexRegister.this.returnHandler.sendMessage(returnMsg);
						}
					} else {
						RallerexRegister.this.run();
					}
					break;
				// what=3 (an empty status list) reaches returnHandler as server trouble.
				case errorServer:
					Message emptyReturnMsg = new Message();
					emptyReturnMsg.what = errorServer;
					emptyReturnMsg.obj = "服务器异常";
					RallerexRegister.this.returnHandler.sendMessage(emptyReturnMsg);
					break;
				// JSON and transport errors both reach the caller as what=3, carrying the
				// exception text when there is one.
				case errorJson:
					String errorJsonmessage = "服务器返回json数据异常";
					if (msg.obj != null) {
						errorJsonmessage = (String) msg.obj;
					}
					Message jsonReturnMsg = new Message();
					jsonReturnMsg.what = errorServer;
					jsonReturnMsg.obj = errorJsonmessage;
					RallerexRegister.this.returnHandler.sendMessage(jsonReturnMsg);
					break;

				case errorServerUrl:
					String errorServerUrlmessage = "服务器异常";
					if (msg.obj != null) {
						errorServerUrlmessage = (String) msg.obj;
					}
					Message urlReturnMsg = new Message();
					urlReturnMsg.what = errorServer;
					urlReturnMsg.obj = errorServerUrlmessage;
					RallerexRegister.this.returnHandler.sendMessage(urlReturnMsg);
					break;
				}
			}
		};
	}

	/**
	 * 激活状态
	 */
	private void run() {
		registDevice(login_username);
	}

	/**
	 * 注册设备进入后台
	 * 
	 * @param login_username
	 */
	private void registDevice(String login_username) {
		Handler create_device_handle = deviceHandler();
		deviceActiveThread(CommonString.LOGINCTIVITY_DEVICEREGISTE,
				create_device_handle, login_username);

	}

	private Handler deviceHandler() {
		final int performsuccess = 1;
		final int performerror = 2;
		final int creatdevicemerror = 21;
		final int actiondevicemerror = 22;
		final int errorServer = 3;
		final int errorJson = 4;
		final int creatdeviceerrorJson = 41;
		final int actiondevierrorJson = 42;
		final int errorServerUrl = 5;
		return new Handler() {
			public void handleMessage(Message msg) {
				// arg2 is the request kind LoginThread echoed, and it alone decides the next step.
				int activeType = msg.arg2;
				switch (msg.what) {
				case performsuccess:

					// A fresh handler is built for activation, and its reply comes back through
					// this same method.
					if (activeType == CommonString.LOGINCTIVITY_DEVICEREGISTE) {
						Handler create_device_handle = deviceHandler();
						deviceActiveThread(
								CommonString.LOGINCTIVITY_LOGINDEVICEACTIVE,
								create_device_handle, null);
					} else if (activeType == CommonString.LOGINCTIVITY_LOGINDEVICEACTIVE) {
						if (RallerexRegister.this.returnHandler != null) {
							Message returnMsg = new Message();
							returnMsg.what = performsuccess;
							RallerexRegister.this.returnHandler.sendMessage(returnMsg);
						}
					}

					break;
				case performerror:
					// arg1 and obj come from DeviceActiveJSONParse as the server status and the
					// msgs JSON text; the default text is used only when obj is null.
					int status = msg.arg1;
					String message = "注册异常";
					if (msg.obj != null) {
						message = (String) msg.obj;
					}
					if (activeType == CommonString.LOGINCTIVITY_DEVICEREGISTE) {
						if (RallerexRegister.this.returnHandler != null) {
							Message returnMsg = new Message();
							returnMsg.what = performerror;
							// 21 marks a registration failure and 22 an activation failure; the
							// status check also uses 21 for a disabled device.
							returnMsg.arg2 = creatdevicemerror;
							returnMsg.obj = message;
							returnMsg.arg1 = status;
							RallerexRegister.this.returnHandler.sendMessage(returnMsg);
						}
					} else if (activeType == CommonString.LOGINCTIVITY_LOGINDEVICEACTIVE) {
						if (RallerexRegister.this.returnHandler != null) {
							Message returnMsg = new Message();
							returnMsg.what = performerror;
							returnMsg.arg2 = actiondevicemerror;
							returnMsg.obj = message;
							returnMsg.arg1 = status;
							RallerexRegister.this.returnHandler.sendMessage(returnMsg);
						}
					}
					break;
				// LoginThread sends what=3 only for the status check, so none reaches here.
				case errorServer:
					break;
				// Both branches send the same what=3; a reply of any other kind falls through with
				// nothing sent.
				case errorJson:
					String errorJsonmessage = "服务器返回json数据异常";
					if (msg.obj != null) {
						errorJsonmessage = (String) msg.obj;
					}
					if (activeType == CommonString.LOGINCTIVITY_DEVICEREGISTE) {
						Message returnMsg = new Message();
						returnMsg.what = errorServer;
						returnMsg.obj = errorJsonmessage;
						RallerexRegister.this.returnHandler.sendMessage(returnMsg);
					} else if (activeType == CommonString.LOGINCTIVITY_LOGINDEVICEACTIVE) {
						Message returnMsg = new Message();
						returnMsg.what = errorServer;
						returnMsg.obj = errorJsonmessage;
						RallerexRegister.this.returnHandler.sendMessage(returnMsg);
					}
					break;

				case errorServerUrl:
					String errorServerUrlmessage = "服务器异常";
					if (msg.obj != null) {
						errorServerUrlmessage = (String) msg.obj;
					}
					if (activeType == CommonString.LOGINCTIVITY_DEVICEREGISTE) {
						Message returnMsg = new Message();
						returnMsg.what = errorServer;
						returnMsg.obj = errorServerUrlmessage;
						RallerexRegister.this.returnHandler.sendMessage(returnMsg);
					} else if (activeType == CommonString.LOGINCTIVITY_LOGINDEVICEACTIVE) {
						Message returnMsg = new Message();
						returnMsg.what = errorServer;
						returnMsg.obj = errorServerUrlmessage;
						RallerexRegister.this.returnHandler.sendMessage(returnMsg);
					}
					break;
				}
			}
		};
	}

	/**
	 * 检查设备当前状态、
	 * 
	 * @param UUID
	 */
	private String checing_eas_active(String UUID) {
		// Each of the three URL builders appends a fixed path and the hashed device ID to the
		// /zeus base.
		return url + "/eas/device/" + UUID;
	}

	/**
	 * 注册设备进入后台
	 * 
	 * @param UUID
	 */
	private String login_device_register(String UUID) {
		return url + "/register/reg/" + UUID;
	}

	/**
	 * 激活设备
	 * 
	 * @param UUID
	 */
	private String login_active(String UUID) {
		return url + "/register/activate/" + UUID;
	}

	private void deviceActiveThread(int versionOrActive, Handler create_device_handle,
			String login_username) {
		String loginUrl = null;
		RequestParams params = null;
		// The device ID is recomputed from the Wi-Fi MAC and serial on each request, so all steps
		// share one ID only while those stay the same.
		String UUID = new DeviceUUID(context).getMyUUID();
		String isPublish = "N";
		String isPrivate = "N";
		switch (versionOrActive) {
		// The version-check and plain device-activate kinds send nothing, so their handler never
		// gets a reply.
		case CommonString.CHECKINGACTIVITY_CHECKVERSION:

			break;
		// The status check is a GET with no parameters, so login_username is not used here.
		case CommonString.CHECKINGACTIVITY_CHECKACTIVE:
			loginUrl = checing_eas_active(UUID);
			LoginThread read = new LoginThread(create_device_handle, loginUrl,
					CommonString.CHECKINGACTIVITY_CHECKACTIVE, context);
			read.run();
			break;
		case CommonString.LOGINCTIVITY_DEVICEACTIVE:

			break;
		case CommonString.LOGINCTIVITY_DEVICEREGISTE:

			loginUrl = login_device_register(UUID);
			LoginThread loginThread = new LoginThread(create_device_handle, loginUrl,
					CommonString.LOGINCTIVITY_DEVICEREGISTE, context);
			// Registration form: the account name, deviceType "1", both flags "N" and the device
			// model.
			params = new RequestParams();
			params.put("userName", login_username);
			params.put("deviceType", typeAndroid);
			params.put("isPublish", isPublish);
			params.put("isPrivate", isPrivate);
			params.put("deviceName", Build.MODEL);
			loginThread.run(params);
			break;
		case CommonString.LOGINCTIVITY_LOGINDEVICEACTIVE:
			loginUrl = login_active(UUID);
			LoginThread loginThread1 = new LoginThread(create_device_handle, loginUrl,
					CommonString.LOGINCTIVITY_LOGINDEVICEACTIVE, context);
			// Activation posts empty parameters; the device is named only by the ID in the path.
			params = new RequestParams();
			loginThread1.run(params);
			break;
		default:
			break;
		}

	}
}
