package com.fw.map;

import java.util.UUID;

/**
 * 加在地图上的覆盖物
 * 
 */
public abstract class Overlay2  {
	/**
	 * Non-final statics, so they can be reassigned at runtime. Marker2 sets no type itself, so a
	 * marker's type is 0 until the caller sets one.
	 */
	public static int TYPE_MARKER = 1;
	public static int TYPE_CIRCLE = 2;
	public static int TYPE_POLYGON = 3;

	public static int TYPE_POLYLINE = 11;
	
	private Object data;
	private Object extra;
	private String uniqueId;
	private int type;
	
	/**
	 * Package-private constructor, so only classes in this package can create overlays. Each one
	 * gets a random UUID id unless setId replaces it.
	 */
	Overlay2(){
		uniqueId=UUID.randomUUID().toString();
	}
	
	public String getId(){
		return uniqueId;
	}
	
	public void setId(String id){
		uniqueId=id;
	}
	
	/**
	 * Per-view native data. MapFragment2 sets it to null when switching vendors.
	 */
	protected Object getData() {
		return data;
	}
	
	protected void setData(Object data) {
		this.data = data;
	}
	
	public Object getExtra() {
		return extra;
	}
	
	public void setExtra(Object extra) {
		this.extra = extra;
	}
	

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	
	
	
}
