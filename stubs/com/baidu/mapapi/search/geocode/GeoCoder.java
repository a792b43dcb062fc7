// Stand-in for the Baidu map search SDK's GeoCoder: hands on to android.location.Geocoder.
// reverseGeoCode looks the point up on a background thread and answers on the main looper.
package com.baidu.mapapi.search.geocode;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/**
 * Unlike the Baidu search SDK, which asks its own servers, this asks the platform Geocoder, and
 * any failure, a network error included, gives RESULT_NOT_FOUND.
 */
public class GeoCoder {

	private final Geocoder geocoder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile OnGetGeoCoderResultListener listener;

	private GeoCoder(Context context) {
		this.geocoder = new Geocoder(context, Locale.getDefault());
	}

	public static GeoCoder newInstance() {
		Context context = SDKInitializer.getContext();
		if (context == null)
			throw new IllegalStateException("SDKInitializer.initialize(Context) was not called");
		return new GeoCoder(context);
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	// 之后的结果不再交给监听
	public void destroy() {
		listener = null;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option == null || option.location == null)
			return false;
		final LatLng point = option.location;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ReverseGeoCodeResult result = lookUp(point);
				post(result);
			}
		}, "GeoCoder").start();
		return true;
	}

	// 在后台线程里反查地址
	private ReverseGeoCodeResult lookUp(LatLng point) {
		try {
			List<Address> list = geocoder.getFromLocation(point.latitude, point.longitude, 1);
			if (list == null || list.isEmpty() || list.get(0) == null)
				return new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
			Address a = list.get(0);
			// Only the city, street and street number are filled.
			ReverseGeoCodeResult.AddressComponent c = new ReverseGeoCodeResult.AddressComponent();
			c.city = orEmpty(a.getLocality());
			c.street = orEmpty(a.getThoroughfare());
			c.streetNumber = orEmpty(a.getSubThoroughfare());
			return new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, c);
		} catch (IOException e) {
			return new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
		}
	}

	private void post(final ReverseGeoCodeResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				OnGetGeoCoderResultListener l = listener;
				if (l != null)
					l.onGetReverseGeoCodeResult(result);
			}
		});
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}
}
