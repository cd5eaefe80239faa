// Stand-in for the Baidu offline map SDK: only the members the app calls.
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public int size;
}
