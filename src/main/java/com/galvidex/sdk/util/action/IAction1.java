/*
 * Callback taking one string, used by doPostSync to deliver a response body.
 */
package com.galvidex.sdk.util.action;

public interface IAction1 {
	/** 执行操作 */
	void action(String str);
}
