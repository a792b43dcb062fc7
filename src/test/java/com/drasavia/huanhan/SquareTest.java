package com.drasavia.huanhan;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.drasavia.huanhan.bean.Product;
import com.drasavia.huanhuan.R;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 任务2、3、13：交换广场（分页、下拉刷新、排序、赞） */
public class SquareTest extends AppTest {
	private MainActivity main;
	private ListView lv;

	/** p0..p5：p0最近，p5最新，p1最便宜，p2最贵 */
	@Before
	public void products() throws Exception {
		int[] prices = { 50, 1, 900, 20, 30, 40 };
		login(1);
		for (int i = 0; i < 6; i++)
			publish(Map.of("title", "p" + i, "lat", 30.01 + i * 0.01, "price", prices[i]), 1);
	}

	/** 触摸模式（如手机被触摸时）下打开广场，第一次定位后载入第一页 */
	private void open() throws Exception {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		main = start(MainActivity.class, new Intent());
		lv = main.findViewById(R.id.squarelistview);
		fix(30, 116.4);
		waitFor(() -> rows() == 5);
	}

	private int rows() {
		return lv.getAdapter().getCount() - 2;
	}

	/** 第i行（头部是第0行）的物品 */
	private Product row(int i) {
		return (Product) lv.getAdapter().getView(i, null, lv).findViewById(R.id.zantext).getTag();
	}

	private void idle() throws Exception {
		waitFor(() -> true);
	}

	@Test
	public void pagesRefreshesAndOpensDetail() throws Exception {
		open();
		for (int i = 0; i < 5; i++)
			assertEquals("p" + i, row(i + 1).getTitle());
		lv.setSelection(6);
		idle();
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, SCROLL_STATE_IDLE);
		waitFor(() -> rows() == 6);
		assertEquals("p5", row(6).getTitle());
		View more = lv.findViewById(R.id.listview_foot_more);
		assertEquals(main.getString(R.string.load_full), text(more));
		assertEquals(View.VISIBLE, more.getVisibility());

		publish(Map.of("title", "p6", "lat", 30), 1);
		lv.setSelection(0);
		idle();
		long t = SystemClock.uptimeMillis();
		runTasksAtOnce();
		for (int[] e : new int[][] { { 0, 20 }, { 2, 60 }, { 2, 100 }, { 2, 400 }, { 1, 400 } })
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		layout(lv);
		waitFor(() -> rows() == 5 && "p6".equals(row(1).getTitle()));

		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("p6", ((Product) detail.getSerializableExtra("product")).getTitle());
	}

	@Test
	public void sortReloadsPageOneInChosenOrder() throws Exception {
		main = start(MainActivity.class, new Intent());
		sort("距离最近");
		assertEquals("无法获取到当前位置,请开启获取位置权限", ShadowToast.getTextOfLatestToast());
		open();
		for (String[] c : new String[][] { { "最新发布", "p5" }, { "距离最近", "p0" }, { "估价由低到高", "p1" }, { "估价由高到低", "p2" } }) {
			String before = row(1).getTitle();
			sort(c[0]);
			waitFor(() -> rows() == 5 && !before.equals(row(1).getTitle()));
			assertEquals(c[0], c[1], row(1).getTitle());
		}
	}

	/** 排序按钮打开的选单里点label */
	private void sort(String label) throws Exception {
		main.findViewById(R.id.message).performClick();
		idle();
		ArrayList<View> found = new ArrayList<>();
		main.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void praiseCountsAtOnceAndNeedsLogin() throws Exception {
		login(2);
		open();
		View row = lv.getChildAt(1);
		row.findViewById(R.id.prise).performClick();
		assertEquals("1人赞", text(row.findViewById(R.id.zantext)));
		String id = row(1).getId();
		waitFor(() -> "1".equals(product(id).getPraised_nm()));
		assertEquals("1", product(id).getPraised());
		assertFalse(lv.getAdapter().getView(1, null, lv).findViewById(R.id.prise).isClickable());

		app.cleanLoginInfo();
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.prise).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
