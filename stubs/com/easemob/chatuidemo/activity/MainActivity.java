// Stand-in for the Easemob chat UI's conversation list: shows the current chat user and no conversations.
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;

/**
 * Unlike the Easemob demo's main screen with its tabs, this shows only two lines of text.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String user = EMChatManager.getInstance().getCurrentUser();
		show(this, "消息", "当前聊天用户: " + (user == null ? "未登录" : user) + "\n暂无会话");
	}

	/** 两行的界面：标题（android.R.id.title）和一行说明（android.R.id.text1） */
	static void show(Activity activity, String heading, String line) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(activity);
		title.setId(android.R.id.title);
		title.setTextSize(20);
		title.setText(heading);
		layout.addView(title);

		TextView info = new TextView(activity);
		info.setId(android.R.id.text1);
		info.setText(line);
		layout.addView(info);

		activity.setContentView(layout);
	}
}
