/*
 * Callback with no arguments, used to run an action later.
 */
package com.galvidex.sdk.util.action;

public interface IAction {
	/** 执行操作 */
	void action();
}
