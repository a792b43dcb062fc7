// Stand-in for the Baidu map search SDK's ReverseGeoCodeResult: the address of a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	public static class AddressComponent {
		public String city = "";
		public String street = "";
		public String streetNumber = "";
	}

	private AddressComponent addressDetail;

	ReverseGeoCodeResult(ERRORNO error, AddressComponent addressDetail) {
		this.error = error;
		this.addressDetail = addressDetail;
	}

	// null when error is not NO_ERROR
	public AddressComponent getAddressDetail() {
		return addressDetail;
	}
}
