// Stand-in for the Baidu location SDK's listener: receives the fixes of a LocationClient.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	// 这里不会被调用（没有POI服务）
	void onReceivePoi(BDLocation poiLocation);
}
