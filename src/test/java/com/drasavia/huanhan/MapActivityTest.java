package com.drasavia.huanhan;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.drasavia.huanhuan.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** 任务19：在地图界面选交货地址 */
public class MapActivityTest extends AppTest {

	@Test
	public void mapAddressComesBackToPublish() throws Exception {
		PublishActivity publish = start(PublishActivity.class, new Intent());
		publish.findViewById(R.id.iv_map).performClick();
		IntentForResult open = shadowOf(publish).getNextStartedActivityForResult();
		assertEquals(106, open.requestCode);
		assertEquals("publishaddress", open.intent.getStringExtra("classType"));
		MapActivity map = start(MapActivity.class, open.intent);
		address(publish.mSearch, "北京市", "长安街", "1号");
		address(map.mSearch, "北京市", "长安街", "1号");
		fix(39.9, 116.4);
		// 两个界面都按定位反查了地址
		waitFor(() -> "北京市".equals(text(map.findViewById(R.id.et_city)))
				&& "北京市长安街1号".equals(text(publish.findViewById(R.id.et_exchange))));
		assertEquals("长安街1号", text(map.findViewById(R.id.et_cellname)));
		// 改街道，以分清地图界面返回的地址
		((EditText) map.findViewById(R.id.et_cellname)).setText("长安街2号");
		map.findViewById(R.id.btn_ok).performClick();
		assertEquals(RESULT_OK, shadowOf(map).getResultCode());
		Intent data = shadowOf(map).getResultIntent();
		assertEquals("北京市", data.getStringExtra("city"));
		assertEquals("长安街2号", data.getStringExtra("cellname"));
		shadowOf(publish).receiveResult(open.intent, RESULT_OK, data);
		assertEquals("北京市长安街2号", text(publish.findViewById(R.id.et_exchange)));
	}
}
