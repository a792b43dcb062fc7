package com.drasavia.huanhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drasavia.huanhan.bean.Product;
import com.drasavia.huanhuan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 任务8：发布物品；任务9：修改物品 */
public class PublishActivityTest extends AppTest {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** 媒体库（Robolectric没有）：登记拍照的输出文件，交回它的Uri */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void publishFromMainTab() throws Exception {
		login(1);
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.huanLayout).performClick();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(100, request.requestCode);
		PublishActivity publish = start(PublishActivity.class, request.intent);
		address(publish.mSearch, "北京市", "中关村大街", "1号");
		fix(39.98, 116.31);
		waitFor(() -> "北京市中关村大街1号".equals(text(publish, R.id.et_exchange)));
		fromAlbum(publish, R.id.img0);
		fromCamera(publish, R.id.img1);
		assertEquals(View.VISIBLE, publish.findViewById(R.id.img2).getVisibility());
		assertEquals(View.INVISIBLE, publish.findViewById(R.id.img3).getVisibility());
		publish.findViewById(R.id.tv_choice).performClick();
		shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("category", "数码"));
		fill(publish, R.id.et_title, "相机");
		fill(publish, R.id.et_description, "九成新");
		fill(publish, R.id.et_price, "800");
		publish.findViewById(R.id.btn_publish).performClick();
		waitFor(() -> publish.isFinishing());
		assertEquals(110, shadowOf(publish).getResultCode());

		JSONObject product = new JSONObject(api("getProduct&user_id=1")).getJSONArray("data").getJSONObject(0);
		assertEquals("相机", product.getString("title"));
		assertEquals("数码", product.getString("class"));
		assertEquals("中关村大街1号", product.getString("cellname"));
		assertEquals(2, product.getJSONArray("pic").length());
		assertEquals(39.98, product.getDouble("lat"), 1e-6);
		assertEquals(116.31, product.getDouble("lon"), 1e-6);

		shadowOf(main).receiveResult(request.intent, 110, null);
		waitFor(() -> count(main, R.id.squarelistview) == 3 && count(main, R.id.melistview) == 3);
	}

	@Test
	public void checksRefuseInOrder() throws Exception {
		ActivityController<PublishActivity> controller = Robolectric.buildActivity(PublishActivity.class).setup();
		PublishActivity publish = controller.get();
		assertEquals(LoginActivity.class.getName(), shadowOf(publish).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, publish.findViewById(R.id.publish).getVisibility());
		login(1);
		controller.pause().resume();
		assertEquals(View.VISIBLE, publish.findViewById(R.id.publish).getVisibility());
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		int running = shadowOf(manager).getLocationUpdateListeners().size();
		Robolectric.buildActivity(PublishActivity.class).setup().pause().stop().destroy();
		assertEquals(running, shadowOf(manager).getLocationUpdateListeners().size());

		refused(publish, "请输入标题");
		fill(publish, R.id.et_title, "相机");
		refused(publish, "请输入描述");
		fill(publish, R.id.et_description, "九成新");
		refused(publish, "至少需要上传一张图片");
		fromCamera(publish, R.id.img0);
		publish.findViewById(R.id.img0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		refused(publish, "至少需要上传一张图片");
		choose(publish, R.id.img0, 0);
		shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture("album.png"))));
		shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		refused(publish, "至少需要上传一张图片");
		fromCamera(publish, R.id.img0);
		refused(publish, "需要交货地址");
		publish.findViewById(R.id.iv_map).performClick();
		IntentForResult map = shadowOf(publish).getNextStartedActivityForResult();
		assertEquals(MapActivity.class.getName(), map.intent.getComponent().getClassName());
		shadowOf(publish).receiveResult(map.intent, Activity.RESULT_OK,
				new Intent().putExtra("city", "上海市").putExtra("cellname", "南京路2号"));
		assertEquals("上海市南京路2号", text(publish, R.id.et_exchange));
		refused(publish, "无法获取到当前位置,请开启获取位置权限");
		fix(31.23, 121.47);
		shadowOf(Looper.getMainLooper()).idle();
		refused(publish, "请填写估价");
	}

	@Test
	public void editFromDetail() throws Exception {
		login(1);
		File dir = new File((String) ReflectionHelpers.getStaticField(PublishActivity.class, "FILE_SAVEPATH"));
		for (File old : dir.exists() ? dir.listFiles() : new File[0])
			old.delete();
		String id = publish(Map.of("title", "旧相机", "price", "300", "class", "数码"), 2);
		Product product = product(id);

		ProductsDetailActivity detail = start(ProductsDetailActivity.class, new Intent().putExtra("product", product));
		waitFor(() -> detail.findViewById(R.id.reset).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.reset).performClick();
		IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(106, request.requestCode);
		PublishActivity publish = start(PublishActivity.class, request.intent);
		waitFor(() -> publish.findViewById(R.id.img2).getVisibility() == View.VISIBLE);
		assertEquals("旧相机", text(publish, R.id.et_title));
		assertEquals("300", text(publish, R.id.et_price));
		assertEquals("数码", text(publish, R.id.et_category));
		assertEquals(2, dir.list().length);

		address(publish.mSearch, "北京市", "中关村大街", "1号");
		fix(39.98, 116.31);
		waitFor(() -> !text(publish, R.id.et_exchange).isEmpty());
		fill(publish, R.id.et_title, "新相机");
		publish.findViewById(R.id.btn_publish).performClick();
		waitFor(() -> publish.isFinishing());
		assertEquals(110, shadowOf(publish).getResultCode());
		shadowOf(detail).receiveResult(request.intent, 110, null);
		waitFor(() -> "新相机".equals(text(detail, R.id.tv_title)));
		assertEquals(2, product(id).getPic().size());
	}

	/** 相册选图，再经过裁剪 */
	private void fromAlbum(PublishActivity publish, int slot) throws Exception {
		choose(publish, slot, 0);
		Intent pick = shadowOf(publish).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("album.png"))));
		crop(publish);
	}

	/** 拍照，再经过裁剪 */
	private void fromCamera(PublishActivity publish, int slot) throws Exception {
		choose(publish, slot, 1);
		Intent camera = shadowOf(publish).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		write((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
		crop(publish);
	}

	private static void choose(PublishActivity publish, int slot, int item) {
		publish.findViewById(slot).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
	}

	private static void crop(PublishActivity publish) throws Exception {
		Intent crop = shadowOf(publish).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		write((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(publish).receiveResult(crop, Activity.RESULT_OK, null);
	}

	private static File picture(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		write(Uri.fromFile(file));
		return file;
	}

	private static void write(Uri uri) throws Exception {
		FileOutputStream out = new FileOutputStream(uri.getPath());
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static void refused(PublishActivity publish, String tip) {
		publish.findViewById(R.id.btn_publish).performClick();
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private static int count(Activity activity, int id) {
		return ((ListView) activity.findViewById(id)).getAdapter().getCount();
	}
}
