// Stand-in for the Easemob chat UI's chat screen: shows whom you talk with (extra "userId") and who you are.
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;

import com.easemob.chat.EMChatManager;

public class ChatActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String user = EMChatManager.getInstance().getCurrentUser();
		MainActivity.show(this, "与 " + getIntent().getStringExtra("userId") + " 聊天", "我: " + (user == null ? "" : user));
	}
}
