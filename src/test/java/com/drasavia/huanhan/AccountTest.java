/*
 * Robolectric tests for the my-items tab, login and settings, run against the fresh server that
 * AppTest starts. Tests seed users and products through the API helpers, then drive screens by
 * clicking views and reading their text back. myItems fills controller, main and me for the later
 * steps, and background loads are awaited by idling the main looper.
 */
package com.drasavia.huanhan;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.drasavia.huanhuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** 任务5、6、7：我的物品、登录、设置 */
public class AccountTest extends AppTest {
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ListView me;

	/** 打开主界面，等我的物品载入完，再切到第三个标签 */
	private void myItems() throws Exception {
		// setup takes the activity through create, start and resume before the wait below.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		main = controller.get();
		me = main.findViewById(R.id.melistview);
		// A non-null tag on the list is taken as the sign that the first page has loaded.
		waitFor(() -> me.getTag() != null);
		main.findViewById(R.id.meLayout).performClick();
	}

	/** 我的物品列表第i行（第0行是个人资料头）的标题/昵称 */
	private String meRow(int i) {
		// The row view is built fresh from the adapter, so rows that are off screen can be read
		// too.
		return text(me.getAdapter().getView(i, null, me).findViewById(R.id.username));
	}

	/** 滚到我的物品的页脚，载入下一页：列表在解析之后、onPostExecute之前布局一次 */
	private void nextPage(int count) throws Exception {
		me.setSelection(me.getCount() - 1);
		// A condition that is already true just idles the main looper once.
		waitFor(() -> true);
		runTasksAtOnce();
		// Calls the list's own scroll listener as if scrolling had stopped; with tasks running at
		// once, the work happens here and its result is applied after the layout.
		shadowOf(me).getOnScrollListener().onScrollStateChanged(me, SCROLL_STATE_IDLE);
		layout(me);
		waitFor(() -> me.getCount() == count);
	}

	private static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static void enter(LoginActivity a, String phone, String password) {
		((EditText) a.findViewById(R.id.et_phone)).setText(phone);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		a.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void myItemsShowProfileAndOwnProducts() throws Exception {
		// User 1's product must not show; user 2's six products come newest first, with 7 rows
		// before the second page and 8 after it.
		login(1);
		publish("他的车", "运动");
		login(2);
		for (int i = 0; i < 6; i++)
			publish("我的书" + i, "书籍");
		myItems();
		assertEquals("我的物品", text(main.findViewById(R.id.text)));
		assertEquals(7, me.getCount());
		assertEquals("lisi", meRow(0));
		assertEquals("我的书5", meRow(1));
		nextPage(8);
		assertEquals("我的书0", meRow(6));
		// 发布后（110）只有第1页，最新的在前，没有重复
		main.findViewById(R.id.huanLayout).performClick();
		publish("我的书6", "书籍");
		// Result 110 reloads from page 1: with seven products the count is 7 again, and rows 1 to
		// 5 run from 我的书6 down to 我的书2.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 110, null);
		waitFor(() -> me.getCount() == 7);
		for (int i = 1; i <= 5; i++)
			assertEquals("我的书" + (7 - i), meRow(i));
		main.findViewById(R.id.message).performClick();
		assertEquals(com.easemob.chatuidemo.activity.MainActivity.class.getName(), next(main));
		main.findViewById(R.id.img).performClick();
		assertEquals(SettingActivity.class.getName(), next(main));
	}

	@Test
	public void myItemsNeedLoginAndOfferPublishingWhenEmpty() throws Exception {
		MainActivity out = start(MainActivity.class, new Intent());
		out.findViewById(R.id.meLayout).performClick();
		// Without a login the tab opens LoginActivity instead of the list.
		assertEquals(LoginActivity.class.getName(), next(out));
		login(1);
		myItems();
		assertEquals("小张", meRow(0));
		// With no products a dialog offers publishing, and its negative button starts
		// PublishActivity for request 100.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("前往发布", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		IntentForResult publish = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PublishActivity.class.getName(), publish.intent.getComponent().getClassName());
		assertEquals(100, publish.requestCode);
	}

	@Test
	public void loginSavesUserAndFinishes() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		enter(login, "13800000001", "123456");
		waitFor(login::isFinishing);
		assertTrue(app.isLogin());
		assertEquals("1", app.getProperty("id"));
		assertEquals("zhangsan", app.getProperty("username"));
		assertEquals("小张", app.getProperty("nickname"));
	}

	@Test
	public void loginRefusesEmptyFieldAndWrongPassword() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		// An empty password is refused with a toast before any request is made, which the absence
		// of a loading dialog confirms.
		enter(login, "13800000001", "");
		assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
		assertNull("no request (no loading dialog)", ShadowDialog.getLatestDialog());
		enter(login, "13800000001", "654321");
		waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password leaves the app logged out and the login screen open.
		assertFalse(app.isLogin());
		assertFalse(login.isFinishing());
	}

	@Test
	public void logoutReturns109AndHelpShowsUserHelp() throws Exception {
		login(2);
		publish("李四的书", "书籍");
		login(1);
		for (int i = 0; i < 6; i++)
			publish("书" + i, "书籍");
		// Two pages of user 1's items are loaded so that the logout visibly drops them.
		myItems();
		nextPage(8);
		main.findViewById(R.id.img).performClick();
		IntentForResult setting = shadowOf(main).getNextStartedActivityForResult();
		SettingActivity s = start(SettingActivity.class, setting.intent);
		s.findViewById(R.id.btn_help).performClick();
		HelpHtmlActivtiy help = start(HelpHtmlActivtiy.class, shadowOf(s).getNextStartedActivity());
		WebView web = help.findViewById(R.id.wv_help);
		assertEquals("file:///android_asset/html/user_help.html", shadowOf(web).getLastLoadedUrl());
		// The help asset must exist and must not be empty.
		assertTrue(app.getAssets().open("html/user_help.html").read() != -1);
		s.findViewById(R.id.btn_logout).performClick();
		assertEquals(109, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());
		assertFalse(app.isLogin());
		assertEquals("", app.getProperty("phone"));
		shadowOf(main).receiveResult(setting.intent, 109, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_square).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ll_me).getVisibility());
		assertEquals("交换广场", text(main.findViewById(R.id.text)));
		// After result 109 the main screen is back on the square tab and the items list shrinks to
		// 2 rows.
		assertEquals(2, me.getCount());
		// 换一个用户登录后，从第1页载入
		login(2);
		// After pause and resume, the list is awaited until it shows user 2's one product, 3 rows
		// in all.
		controller.pause().resume();
		waitFor(() -> me.getCount() == 3);
		assertEquals("李四的书", meRow(1));
	}
}
