/*
 * Robolectric test of the category picker. It shows seven categories from the server, highlights
 * the one passed in the category extra, moves the highlight to a tapped cell even after scrolling,
 * and returns the choice with RESULT_OK.
 */
package com.drasavia.huanhan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.huanhuan.R;

import org.junit.Test;

/** 任务10：选择分类 */
public class CategoryActivityTest extends AppTest {

	@Test
	public void listsServerCategoriesPreselectsAndReturnsChoice() throws Exception {
		CategoryActivity category = start(CategoryActivity.class, new Intent().putExtra("category", "书籍"));
		GridView grid = category.findViewById(R.id.gridview);
		waitFor(() -> grid.getChildCount() == 7);
		String[] names = { "全部", "数码", "衣服", "书籍", "家具", "运动", "其他" };
		for (int i = 0; i < 7; i++) {
			View item = grid.getChildAt(i);
			assertEquals(names[i], ((TextView) item.findViewById(R.id.tv_item)).getText().toString());
			// Cell 3, 书籍 from the extra, has the highlighted background and the rest have the
			// normal one, compared by resource id.
			assertEquals(names[i], i == 3 ? R.drawable.selector_h : R.drawable.selector_n, shadowOf(item.getBackground()).getCreatedFromResId());
		}
		// Shrinks the grid to one row's height, so that selecting position 3 scrolls it and fewer
		// than seven cells stay as children.
		grid.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, grid.getChildAt(0).getHeight()));
		grid.setSelection(3);
		waitFor(() -> grid.getFirstVisiblePosition() == 3 && grid.getChildCount() < 7);
		// With the first visible position at 3, child 2 is position 5, which is 运动.
		grid.performItemClick(grid.getChildAt(2), 5, 5);
		assertEquals(R.drawable.selector_h, shadowOf(grid.getChildAt(2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.selector_n, shadowOf(grid.getChildAt(0).getBackground()).getCreatedFromResId());
		// The old choice, now off screen, gets the normal background when its view is built again.
		assertEquals(R.drawable.selector_n, shadowOf(grid.getAdapter().getView(3, null, grid).getBackground()).getCreatedFromResId());
		category.findViewById(R.id.btn_publish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(category).getResultCode());
		assertEquals("运动", shadowOf(category).getResultIntent().getStringExtra("category"));
	}
}
