/*
 * Robolectric tests of the launch screen. Without a saved login it opens the main screen at once
 * and finishes. With a saved phone and password it logs in first, storing the profile and setting
 * the chat client's current user. With a wrong password it shows the error toast and still opens
 * the main screen while logged out.
 */
package com.drasavia.huanhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 任务1：启动 */
public class AppStartActivityTest extends AppTest {

	@Test
	public void withoutSavedLoginOpensMain() {
		AppStartActivity start = start(AppStartActivity.class, new Intent());
		// No wait is needed, because the hand-off happens during setup.
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void savedLoginLogsInThenOpensMain() throws Exception {
		savedLogin("123456");
		final AppStartActivity start = start(AppStartActivity.class, new Intent());
		waitFor(() -> start.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(app.isLogin());
		assertEquals("小张", app.getProperty("nickname"));
		assertEquals("zhangsan", com.easemob.chat.EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void refusedLoginTipsThenOpensMain() throws Exception {
		savedLogin("wrong");
		final AppStartActivity start = start(AppStartActivity.class, new Intent());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(!app.isLogin());
	}

	/** 上次运行保存的登录记录 */
	private void savedLogin(String password) {
		// Only phone and password go into the "login" file that AppContext reads; mode 0 is
		// MODE_PRIVATE.
		app.getSharedPreferences("login", 0).edit().putString("phone", "13800000001").putString("password", password).commit();
	}
}
