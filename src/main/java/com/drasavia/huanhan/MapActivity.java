/*
 * Lets the user confirm a delivery address. On start, a location client with GPS on is asked for
 * fixes every 1000 ms in bd09ll coordinates. Each fix it delivers is reverse-geocoded, and then
 * the client is stopped. The reverse-geocode callback fills the city field and the street field,
 * and the user can still edit both. Confirm returns the two texts as extras with RESULT_OK, and
 * only when neither is empty.
 */
package com.drasavia.huanhan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.drasavia.huanhan.common.UIHelper;
import com.drasavia.huanhuan.R;

/**
 * 选择交货地址：当前位置的地址，城市和街道可修改；确定后以RESULT_OK和extras "city"、"cellname"返回。
 */
public class MapActivity extends Activity implements OnGetGeoCoderResultListener {
	private EditText et_city;
	private EditText et_cellname;
	private LocationClient mLocClient;
	GeoCoder mSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		((TextView) findViewById(R.id.text)).setText("交货地址");
		et_city = (EditText) findViewById(R.id.et_city);
		et_cellname = (EditText) findViewById(R.id.et_cellname);

		// The geocoder and its listener are set up before the location client starts, so no fix
		// can arrive before there is a geocoder to send it to.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(new LatLng(location.getLatitude(), location.getLongitude())));
				// Stopping here turns the repeating 1000 ms scan into a single lookup.
				mLocClient.stop();
			}

			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	@Override
	protected void onDestroy() {
		// Stops the client even if no fix ever arrived, so it stops requesting updates once the
		// screen is gone.
		mLocClient.stop();
		super.onDestroy();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.returnbtn:
			finish();
			break;
		case R.id.btn_ok:
			String city = et_city.getText().toString();
			String cellname = et_cellname.getText().toString();
			// Both fields must be non-empty, whether the geocoder filled them or the user typed
			// them.
			if (TextUtils.isEmpty(city) || TextUtils.isEmpty(cellname)) {
				UIHelper.TipMessage(this, R.drawable.tips_warning, "请填写城市和街道");
				break;
			}
			Intent data = new Intent();
			data.putExtra("city", city);
			data.putExtra("cellname", cellname);
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A missing or failed lookup leaves the fields as they are, so anything the user typed
		// stays.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR)
			return;
		ReverseGeoCodeResult.AddressComponent address = result.getAddressDetail();
		et_city.setText(address.city);
		// Street and street number are joined with no separator between them.
		et_cellname.setText(address.street + address.streetNumber);
	}
}
