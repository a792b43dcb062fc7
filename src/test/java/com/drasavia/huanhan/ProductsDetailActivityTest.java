package com.drasavia.huanhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.drasavia.huanhuan.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 任务11、12：物品详情、评论 */
public class ProductsDetailActivityTest extends AppTest {
	private String id;
	private ProductsDetailActivity detail;
	private ListView list;

	@Before
	public void published() throws Exception {
		login(1);
		id = publish(Map.of("title", "旧书", "disc", "八成新", "city", "北京", "cellname", "海淀"), 2);
	}

	/** 像广场那样打开详情（type 0 交换列表，1 评论） */
	private void open(int type) throws Exception {
		detail = start(ProductsDetailActivity.class, new Intent().putExtra("product", product(id)).putExtra("type", type));
		list = detail.findViewById(R.id.listviewproduct);
		waitFor(() -> list.getAdapter() != null);
	}

	/** 列表第i行（0是头部）里的文字 */
	private String text(int row, int view) {
		return text(list.getAdapter().getView(row, null, list).findViewById(view));
	}

	@Test
	public void showsProductOffersAndComments() throws Exception {
		login(2);
		String offer = publish("球拍", "运动");
		api("applyExchange&fromgood_id=" + offer + "&togood_id=" + id + "&to_id=1");
		api("addComment&disc=nice&product_id=" + id);
		open(0);
		View head = list.getAdapter().getView(0, null, list);
		assertEquals(2, ((ViewPager) head.findViewById(R.id.iv_photo)).getAdapter().getCount());
		ViewGroup dots = (ViewGroup) head.findViewById(R.id.v_dot0).getParent();
		int shown = 0;
		for (int i = 0; i < dots.getChildCount(); i++)
			shown += dots.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		assertEquals(2, shown);
		assertEquals("小张", text(0, R.id.tv_username));
		assertEquals(product(id).getCreate_time(), text(0, R.id.tv_time));
		assertEquals("旧书", text(0, R.id.tv_title));
		assertEquals("八成新", text(0, R.id.tv_content));
		assertEquals("北京海淀", text(0, R.id.tv_address));
		assertTrue(head.findViewById(R.id.tv_exchange).isSelected());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("球拍", text(1, R.id.username));

		head.findViewById(R.id.tv_pinglun).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("lisi", text(1, R.id.username));
		assertEquals("nice", text(1, R.id.comment));

		id = publish(Map.of("title", "相册"), 9);
		open(0);
		((ViewPager) list.getAdapter().getView(0, null, list).findViewById(R.id.iv_photo)).setCurrentItem(8);
	}

	@Test
	public void commentIsPostedAndNeedsTextAndLogin() throws Exception {
		login(2);
		open(1);
		View send = detail.findViewById(R.id.send_btn);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tab_recommend).getVisibility());
		send.performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.input_txt)).setText("很好 的书");
		runTasksAtOnce();
		send.performClick();
		layout(list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("很好 的书", text(1, R.id.comment));
		assertTrue(api("getComments&product_id=" + id).contains("很好 的书"));

		app.cleanLoginInfo();
		send.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}
}
