/*
 * A plain holder for one check's device id, Base64 portrait model and SDK snapshot data. There is
 * no validation, and every field starts as null.
 */
package com.pelronor.hybird.module.ybzhy.ui;

/**
 * 本次检测的数据：设备号、人像模板（Base64）与 SDK 返回的抓拍数据。
 */
public class DemoApplication {
	private String deviceId;
	private String model;
	private String snapData;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSnapData() {
		return snapData;
	}

	public void setSnapData(String snapData) {
		this.snapData = snapData;
	}
}
