package com.drasavia.huanhan;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.drasavia.huanhan.adapter.ProductsAdapter;
import com.drasavia.huanhan.bean.Product;
import com.drasavia.huanhuan.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** 任务4、14、15、18：交换广场上的搜索、分享、交换和定位上传 */
public class SquareActionsTest extends AppTest {
	private MainActivity main;
	private ListView lv;

	/** 打开主界面并定位，等广场显示n件物品 */
	private void square(int n) throws Exception {
		main = start(MainActivity.class, new Intent());
		lv = main.findViewById(R.id.squarelistview);
		fix(39.9, 116.4);
		waitFor(() -> lv.getCount() == n + 2 && !lv.isLayoutRequested());
	}

	/** 广场第i行（第0行是下拉刷新的头） */
	private View row(int i) {
		return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
	}

	/** lisi的物品和zhangsan的物品（后者较新，排在前面），lisi登录 */
	private String[] mineAndWanted() throws Exception {
		login(2);
		String mine = publish("我的书", "书籍");
		login(1);
		String wanted = publish("他的车", "运动");
		login(2);
		return new String[] { mine, wanted };
	}

	/** 在MyProductActivity里点我的唯一一件物品，返回它的结果 */
	private Intent offer(Intent intent) throws Exception {
		MyProductActivity my = start(MyProductActivity.class, intent);
		ListView list = my.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(my::isFinishing);
		assertEquals(RESULT_OK, shadowOf(my).getResultCode());
		return shadowOf(my).getResultIntent();
	}

	@Test
	public void searchReloadsWithNameAndClass() throws Exception {
		login(1);
		publish("红色自行车", "运动");
		publish("蓝色自行车", "数码");
		publish("红色书包", "运动");
		square(3);
		main.findViewById(R.id.img).performClick();
		Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
		SearcherActivity s = start(SearcherActivity.class, search);
		((EditText) s.findViewById(R.id.et_search)).setText("自行车");
		s.findViewById(R.id.btn_category).performClick();
		IntentForResult category = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(0x71, category.requestCode);
		CategoryActivity c = start(CategoryActivity.class, category.intent);
		GridView grid = c.findViewById(R.id.gridview);
		waitFor(() -> grid.getChildCount() == 7);
		grid.performItemClick(grid.getChildAt(5), 5, 5);
		c.findViewById(R.id.btn_publish).performClick();
		shadowOf(s).receiveResult(category.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertEquals("运动", text(s.findViewById(R.id.tv_category)));
		s.findViewById(R.id.btn_search).performClick();
		assertEquals(112, shadowOf(s).getResultCode());
		shadowOf(main).receiveResult(search, 112, shadowOf(s).getResultIntent());
		waitFor(() -> lv.getCount() == 3 && !lv.isLayoutRequested());
		assertEquals("红色自行车", ((Product) row(0).findViewById(R.id.zantext).getTag()).getTitle());
	}

	@Test
	public void shareIconOpensShareChooser() throws Exception {
		login(1);
		publish(Map.of("title", "书", "class", "书籍"), 9);
		publish(Map.of("title", "空", "class", "书籍"), 0);
		square(2);
		row(0).findViewById(R.id.share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
		ProductsAdapter adapter = (ProductsAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		View nine = adapter.getView(1, null, lv);
		((ViewPager) nine.findViewById(R.id.product_photo)).setCurrentItem(8);
		nine.findViewById(R.id.share).performClick();
		assertNull(((ViewPager) adapter.getView(0, nine, lv).findViewById(R.id.product_photo)).getAdapter());
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("欢迎大家来使用换换APP")
				&& text.contains("http://www.apphost.example/app/localuser/huanhuan/upload/1.jpg"));
	}

	@Test
	public void exchangeIconOffersMyProduct() throws Exception {
		String[] ids = mineAndWanted();
		square(2);
		row(0).findViewById(R.id.exchange).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(100, pick.requestCode);
		assertEquals("1", pick.intent.getStringExtra("userid"));
		assertEquals(ids[1], pick.intent.getStringExtra("id"));
		shadowOf(main).receiveResult(pick.intent, RESULT_OK, offer(pick.intent));
		waitFor(() -> "已有1人愿意交换".equals(text(row(0).findViewById(R.id.exchangetext))));
		square(2);
		assertEquals("已有1人愿意交换", text(row(0).findViewById(R.id.exchangetext)));
	}

	@Test
	public void detailExchangeButtonAddsOffer() throws Exception {
		String[] ids = mineAndWanted();
		square(2);
		lv.performItemClick(row(0), 1, 1);
		ProductsDetailActivity d = start(ProductsDetailActivity.class, shadowOf(main).getNextStartedActivity());
		ListView offers = d.findViewById(R.id.listviewproduct);
		waitFor(() -> offers.getCount() == 1);
		offers.getAdapter().getView(0, null, offers).findViewById(R.id.btn_huan).performClick();
		IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(101, pick.requestCode);
		shadowOf(d).receiveResult(pick.intent, RESULT_OK, offer(pick.intent));
		assertEquals(2, offers.getCount());
		assertTrue(api("getProductDetail&product_id=" + ids[1]).contains("\"from\":[{\"id\":\"" + ids[0] + "\""));
	}

	@Test
	public void firstFixIsUploaded() throws Exception {
		login(1);
		start(MainActivity.class, new Intent());
		fix(39.9, 116.4);
		waitFor(() -> server.userLocation("1") != null);
		assertEquals("39.9,116.4", server.userLocation("1"));
	}
}
