// Stand-in for the Easemob chat UI's conversation list: shows the current chat user and no conversations.
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(this);
		title.setId(android.R.id.title);
		title.setTextSize(20);
		title.setText("消息");
		layout.addView(title);

		String user = EMChatManager.getInstance().getCurrentUser();
		TextView info = new TextView(this);
		info.setId(android.R.id.text1);
		info.setText("当前聊天用户: " + (user == null ? "未登录" : user) + "\n暂无会话");
		layout.addView(info);

		setContentView(layout);
	}
}
