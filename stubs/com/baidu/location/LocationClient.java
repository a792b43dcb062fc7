// Stand-in for the Baidu location SDK: hands on to Android's LocationManager.
// start() passes the newest last-known fix (posted) and then every update to the listeners until stop().
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Unlike the Baidu SDK's client, which works out fixes itself, this only relays Android's GPS and
 * network providers, starting with the newest cached fix.
 */
public class LocationClient {

	private static final String TAG = "LocationClient";

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private LocationManager manager;
	private boolean started = false;

	// 把Android的定位结果交给注册的监听
	private final LocationListener androidListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null)
			this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
			return;
		List<String> providers = new ArrayList<String>();
		try {
			List<String> all = manager.getAllProviders();
			if (option.openGps && all.contains(LocationManager.GPS_PROVIDER))
				providers.add(LocationManager.GPS_PROVIDER);
			if (all.contains(LocationManager.NETWORK_PROVIDER))
				providers.add(LocationManager.NETWORK_PROVIDER);

			// 先交出最新的上次定位（投递到主线程，不同步调用）
			Location last = null;
			for (String provider : providers) {
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime()))
					last = l;
			}
			if (last != null) {
				final Location lastFix = last;
				handler.post(new Runnable() {
					@Override
					public void run() {
						deliver(lastFix);
					}
				});
			}

			// In the Baidu SDK a scan span under 1000 ms means a single fix; here it is only the
			// minimum interval, and updates go on until stop().
			long minTime = option.scanSpan > 0 ? option.scanSpan : 0;
			for (String provider : providers) {
				manager.requestLocationUpdates(provider, minTime, 0, androidListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// 没有定位权限：不会有定位结果
			Log.w(TAG, "no location permission", e);
		}
	}

	public void stop() {
		if (!started)
			return;
		started = false;
		if (manager != null) {
			try {
				manager.removeUpdates(androidListener);
			} catch (SecurityException e) {
				Log.w(TAG, "removeUpdates", e);
			}
		}
	}

	private void deliver(Location location) {
		if (!started || location == null)
			return;
		BDLocation bd = new BDLocation(location);
		// 复制一份，监听里调用stop()也没问题
		List<BDLocationListener> copy = new ArrayList<BDLocationListener>(listeners);
		for (BDLocationListener l : copy) {
			l.onReceiveLocation(bd);
		}
	}
}
