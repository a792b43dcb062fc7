// Stand-in for the Easemob chat SDK's EMChatManager: a plain local chat service (no networking)
// that only remembers who is logged in.
package com.easemob.chat;

public class EMChatManager {

	private static final EMChatManager instance = new EMChatManager();

	private volatile String currentUser;

	private EMChatManager() {
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	// 没有聊天服务器，记下用户即可
	public void login(String username, String password) {
		currentUser = username;
	}

	// null when nobody logged in
	public String getCurrentUser() {
		return currentUser;
	}
}
