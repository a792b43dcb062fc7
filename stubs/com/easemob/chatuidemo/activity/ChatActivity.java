// Stand-in for the Easemob chat UI's chat screen: shows whom you talk with (extra "userId") and who you are.
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;

public class ChatActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(this);
		title.setId(android.R.id.title);
		title.setTextSize(20);
		title.setText("与 " + getIntent().getStringExtra("userId") + " 聊天");
		layout.addView(title);

		String user = EMChatManager.getInstance().getCurrentUser();
		TextView me = new TextView(this);
		me.setId(android.R.id.text1);
		me.setText("我: " + (user == null ? "" : user));
		layout.addView(me);

		setContentView(layout);
	}
}
