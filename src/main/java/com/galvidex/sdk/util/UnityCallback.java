/*
 * Forwards SDK events (init, login, logout, account binding, payment, exit, decompression and
 * lifecycle) to the Unity game by sending a string message to the Unity object named by
 * m_szQzGame. Each method passes its data string through unchanged under a fixed Unity method
 * name, and some log it through GameLog first. Payment results built by SdkProductData arrive
 * through onPayFinish and, when no product JSON was stored, also through onException.
 */
package com.galvidex.sdk.util;

import com.qz.sdk.log.GameLog;
import com.unity3d.player.UnityPlayer;

public class UnityCallback {
	/**
	 * Name of the Unity game object that receives every message; UnitySendMessage only delivers if
	 * an object with this name exists in the loaded scene.
	 */
	static final String m_szQzGame = "QzGameSdk";
	
	/**
	 * SDK初始化成功
	 * @param data
	 */
	public static void onInitSuccess(String data){
        GameLog.d( "UnityCallback onInitSuccess:" + data);
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnInitSuccess",data);
	}
	
	/**
	 * SDK初始化失败
	 * @param data
	 */
	public static void onInitFailed(String data){
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnInitFailed",data);
	}
	
	/**
	 * 帐号登陆成功 回调
	 * @param data
	 */
	public static void onLoginSuccess(String data){
        GameLog.d( "UnityCallback onLoginSuccess:" + data);
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnLoginSuccess", data);
	}
	
	/**
	 * 帐号登陆失败 回调
	 * @param data
	 */
	public static void onLoginFailed(String data){
		GameLog.d( "UnityCallback onLoginFailed:" + data);
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnLoginFailed", data);
	}

	public static void onLoginCancel(String data){
		GameLog.d( "UnityCallback onLoginCancel:" + data);
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnLoginCancel", data);
	}

	/**
	 * 帐号登出回调
	 * @param data
	 */
	public static void onLogout(String data){
        GameLog.d( "UnityCallback onLogout:" + data);
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnLogout", data);
	}
	
	/**
	 * 帐号绑定成功 回调
	 * 
	 * @param data
	 */
	public static void onBindSuccess(String data) {
        GameLog.d( "UnityCallback onBindSuccess:" + data);
		// Bind events arrive in Unity under OnLinkAccountSuccess and OnLinkAccountFail, so the
		// receiving script must use those method names.
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnLinkAccountSuccess", data);
	}

	/**
	 * 帐号绑定失败 回调
	 * 
	 * @param result
	 */
	public static void onBindFail(String result) {
        GameLog.d( "UnityCallback onBindFail,code:" + result);
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnLinkAccountFail", result);
	}
	
	/**
	 * 支付完成回调 包括：成功、失败、取消、等」
	 * @param data
	 */
	public static void onPayFinish(String data){
		// Receives the JSON from SdkProductData.onPayFinish: the stored product fields, or just
		// orderId, plus errorCode and error.
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnPayFinish", data);
	}
	
	/**
	 * 支付成功回调
	 * @param data
	 */
	public static void onPaySuccess(String data){
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnPaySuccess", data);
	}
	
	/**
	 * 支付失败回调
	 * @param data
	 */
	public static void onPayFailed(String data){
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnPayFailed", data);
	}
	
	/**
	 * 支付取消回调
	 * @param data
	 */
	public static void onPayCancel(String data){
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnPayCancel", data);
	}
	
	/**
	 * 通知游戏退出
	 * @param data
	 */
	public static void onExit(String data){
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnExit", data);
	}
	
	/**
	 * 异常回调
	 * @param errorJson
	 */
	public static void onException(String errorJson){
		// SdkProductData also calls this when a payment finishes for an order that has no stored
		// product JSON.
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnException", errorJson);
	}

	/**
	 * 解压完毕通知
	 * @param errorJson
     */
	public static void onDecompressFinished(String errorJson)
	{
		// The string is passed unchanged under the OnDecompressFinished method name.
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnDecompressFinished", errorJson);
	}
	
	
	public static void onApplicationCreate(String data){
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnApplicationCreate", data);
	}

	public static void onActivityCreate(String data){
		UnityPlayer.UnitySendMessage(m_szQzGame, "OnActivityCreate", data);
	}
}
