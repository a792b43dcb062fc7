/*
 * Robolectric tests of exchange offers and of chatting with a product's owner. Offers are made
 * through the API while logged in as the offering user. The owner then opens the product detail as
 * from the square list, opens the offer in ExchangeActivity and confirms it. Afterwards both
 * products are checked on the server, and both screens refuse a new exchange.
 */
package com.drasavia.huanhan;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.drasavia.huanhuan.R;
import com.easemob.chatuidemo.activity.ChatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 任务16、17：查看交换请求并完成交换；和物主聊天 */
public class ExchangeActivityTest extends AppTest {

	/** 像点广场的一行那样打开物品详情（交换请求标签），等它载入 */
	private ProductsDetailActivity detail(String id) throws Exception {
		ProductsDetailActivity d = start(ProductsDetailActivity.class,
				new Intent().putExtra("product", product(id)).putExtra("type", 0));
		ListView list = d.findViewById(R.id.listviewproduct);
		// A non-null adapter marks the end of loading.
		waitFor(() -> list.getAdapter() != null);
		return d;
	}

	/** 详情的头部（图片、物主、交换和聊天按钮） */
	private static View head(ProductsDetailActivity d) {
		ListView list = d.findViewById(R.id.listviewproduct);
		// Row 0 is built fresh from the adapter on each call.
		return list.getAdapter().getView(0, null, list);
	}

	/** a打开的下一个界面，须是cls */
	private static Intent next(Activity a, Class<?> cls) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void ownerConfirmsOfferAndDoneProductRefuses() throws Exception {
		login(2);
		String mine = publish("我的书", "书籍");
		login(1);
		String wanted = publish("他的车", "运动");
		login(2);
		// Runs as user 2, because the login just before it replaced the session cookie; the book
		// is offered for the car, to user 1.
		api("applyExchange&fromgood_id=" + mine + "&togood_id=" + wanted + "&to_id=1");
		login(1);
		ProductsDetailActivity d = detail(wanted);
		ListView offers = d.findViewById(R.id.listviewproduct);
		// Two rows: the head and the one offer.
		assertEquals(2, offers.getCount());
		offers.performItemClick(offers.getAdapter().getView(1, null, offers), 1, 1);
		IntentForResult open = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(104, open.requestCode);
		assertEquals(mine, open.intent.getStringExtra("id"));
		// id carries the offered product and my_id the owner's wanted one, under request 104.
		assertEquals(wanted, open.intent.getStringExtra("my_id"));
		ExchangeActivity e = start(ExchangeActivity.class, open.intent);
		waitFor(() -> "我的书".equals(text(e.findViewById(R.id.tv_title))));
		assertEquals("北京长安街", text(e.findViewById(R.id.tv_address)));
		assertEquals("我要换", text(e.findViewById(R.id.btn_huan)));
		e.findViewById(R.id.btn_huan).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		waitFor(e::isFinishing);
		assertEquals(105, shadowOf(e).getResultCode());
		// After result 105 both products have status 1 on the server.
		assertEquals("1", product(wanted).getStatus());
		assertEquals("1", product(mine).getStatus());
		shadowOf(d).receiveResult(open.intent, 105, null);
		// With result 105 passed back, the head's exchange button refuses with a toast.
		head(d).findViewById(R.id.btn_huan).performClick();
		assertEquals("亲,该物品已成交,不能交换了", ShadowToast.getTextOfLatestToast());
		ExchangeActivity done = start(ExchangeActivity.class, open.intent);
		// A fresh exchange screen for the same products shows 已成交 and refuses as well.
		waitFor(() -> "已成交".equals(text(done.findViewById(R.id.btn_huan))));
		done.findViewById(R.id.btn_huan).performClick();
		assertEquals("亲,该物品已成交,无法交换了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chatButtonsOpenChatWithOwnerOrLogin() throws Exception {
		login(1);
		String id = publish("他的车", "运动");
		login(2);
		ProductsDetailActivity d = detail(id);
		head(d).findViewById(R.id.btn_talk).performClick();
		Intent chat = next(d, ChatActivity.class);
		// The talk button opens ChatActivity with the owner's username as userId.
		assertEquals("zhangsan", chat.getStringExtra("userId"));
		Activity c = start(ChatActivity.class, chat);
		assertEquals("与 zhangsan 聊天", text(c.findViewById(android.R.id.title)));
		ExchangeActivity e = start(ExchangeActivity.class, new Intent().putExtra("id", id));
		waitFor(() -> "他的车".equals(text(e.findViewById(R.id.tv_title))));
		e.findViewById(R.id.btn_talk).performClick();
		assertEquals("zhangsan", next(e, ChatActivity.class).getStringExtra("userId"));
		// After logout both talk buttons open LoginActivity, so the login check happens at click
		// time.
		app.cleanLoginInfo();
		head(d).findViewById(R.id.btn_talk).performClick();
		next(d, LoginActivity.class);
		e.findViewById(R.id.btn_talk).performClick();
		next(e, LoginActivity.class);
	}
}
