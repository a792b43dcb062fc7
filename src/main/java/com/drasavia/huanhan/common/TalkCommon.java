/*
 * Logs into the chat service through its shared manager with the given username and password.
 */
package com.drasavia.huanhan.common;

import android.content.Context;

import com.easemob.chat.EMChatManager;

/**
 * 聊天服务
 */
public class TalkCommon {

	/** 用换换的帐号登录聊天服务 */
	public static void talkLogin(String username, String password, Context context) {
		EMChatManager.getInstance().login(username, password);
	}
}
