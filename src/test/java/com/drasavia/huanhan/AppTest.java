/*
 * Base class for the Robolectric tests. Before each test it starts a new API server from the
 * example data and points the JVM HTTP proxy properties at it, so ApiClient's requests to the
 * fixed server host reach that server; after the test the server stops. The helpers log in and
 * publish straight through ApiClient, build activities, fake locations and reverse-geocoding
 * answers, and pump the main looper until a condition holds.
 */
package com.drasavia.huanhan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.geocode.GeoCoder;
import com.drasavia.huanhan.bean.Product;
import com.drasavia.huanhan.bean.User;
import com.drasavia.huanhuan.app.ApiClient;
import com.drasavia.huanhuan.app.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServer;

/** 每个测试用一个新的服务器（示例数据），应用通过HTTP代理设置访问它。 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ApiServer server;
	protected AppContext app;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server choose its port, which is read back through port().
		server = ApiServer.start(0, Paths.get("stubs/apiserver/example-data.txt"));
		// These properties are JVM-wide, and each test overwrites them with its own server's port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		app = (AppContext) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** 以示例用户登录（手机号1380000000N，密码123456） */
	protected User login(int n) throws Exception {
		// n becomes the last digit, so login(2) uses 13800000002.
		String phone = "1380000000" + n;
		// Logging in also replaces ApiClient's static session cookie, so later api and publish
		// calls act as this user; saveLoginInfo makes the app see the same user.
		User user = User.parse(ApiClient.login(phone, "123456"), "123456");
		app.saveLoginInfo(user);
		return user;
	}

	/** 直接调用服务器接口 */
	protected static String api(String query) throws Exception {
		return ApiClient.getproduct("http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=" + query);
	}

	/** 运行主线程直到条件成立（最多10秒） */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass runs everything due on the main looper before checking the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// Fails after 10 seconds of wall-clock time; the sleep lets background threads make
			// progress.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** 此后的后台任务在调用线程上立即运行，它们的onPostExecute仍排在主线程上 */
	protected static void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** 列表布局一次而不重新测量（如一次布局中，测量之后有一行的图片到达） */
	protected static void layout(ListView list) {
		// layoutChildren is protected, hence the reflective call.
		ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** 地址反查的结果 */
	protected static void address(GeoCoder geoCoder, String city, String street, String number) {
		Address address = new Address(Locale.CHINA);
		address.setLocality(city);
		address.setThoroughfare(street);
		address.setSubThoroughfare(number);
		// Reads GeoCoder's private geocoder field and makes that Geocoder's shadow return this one
		// address for lookups by location.
		Geocoder geocoder = ReflectionHelpers.getField(geoCoder, "geocoder");
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
	}

	/** 定位到给定位置 */
	protected void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** 当前登录用户发布一件物品（一张JPEG图片，在北京），返回它的id */
	protected static String publish(String title, String cls) throws Exception {
		return publish(Map.of("title", title, "class", cls), 1);
	}

	/** 同上，fields替换默认的字段，带pics张图片 */
	protected static String publish(Map<String, Object> fields, int pics) throws Exception {
		File jpg = File.createTempFile("pic", ".jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			// Writes a small real JPEG, so the upload carries valid image bytes.
			Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The defaults place the product in Beijing at price 10; picnum matches the number of
		// photoN parts added below.
		Map<String, Object> all = new HashMap<>(Map.of("title", "", "disc", "说明", "picnum", pics, "price", 10, "class", "",
				"lon", 116.4, "lat", 39.9, "city", "北京", "cellname", "长安街"));
		all.putAll(fields);
		Map<String, File> files = new HashMap<>();
		for (int i = 0; i < pics; i++)
			files.put("photo" + i, jpg);
		String json = ApiClient.publish(all, files);
		// The new product's id is read from data.id in the response.
		return new JSONObject(json).getJSONObject("data").getString("id");
	}

	/** 服务器上的物品（getProductDetail） */
	protected static Product product(String id) throws Exception {
		// The detail response is parsed with the square-list parser, and its first product is
		// taken.
		return Product.parseSquare(new ArrayList<Product>(), api("getProductDetail&product_id=" + id)).get(0);
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
