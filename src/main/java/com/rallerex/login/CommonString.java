/*
 * Integer codes naming each request kind; RallerexRegister gives one to LoginThread, which echoes
 * it back in Message.arg2 so a shared Handler can tell which reply arrived.
 */
package com.rallerex.login;

class CommonString {
	public static final int CHECKINGACTIVITY_CHECKVERSION = 1001;
	/**
	 * 激活账号时，查看账号是否激活
	 */
	public static final int CHECKINGACTIVITY_CHECKACTIVE = 1002;
	/**
	 * 登录登录，注册设备，激活设备,psuh设备
	 */
	public static final int LOGINCTIVITY_LOGINSTATUS = 1003;
	public static final int LOGINCTIVITY_DEVICEACTIVE = 1004;
	public static final int LOGINCTIVITY_DEVICEREGISTE = 1005;
	public static final int LOGINCTIVITY_PUSH = 1006;
	public static final int LOGINCTIVITY_LOGINDEVICEACTIVE = 1007;
	/**
	 * 应用中心等级
	 */
	public static final int THREAD_INFORMATION_GETAPP = 1008;
	public static final int THREAD_INFORMATION_GETCATEGORY = 1009;
	public static final int THREAD_INFORMATION_NEWAPPNUM = 1010;
}
