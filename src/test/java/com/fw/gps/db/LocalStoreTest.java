package com.fw.gps.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fw.gps.model.DeviceInfo;
import com.fw.gps.model.SendRecord;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
	@Test
	public void keepsDevicesByImeiAndSendsNewestFirst() {
		Context context = RuntimeEnvironment.getApplication();
		DeviceDao devices = new DeviceDao(context);
		devices.insertDevices(Arrays.asList(new DeviceInfo("Car", "111", "5550001", 2),
				new DeviceInfo("Bag", "222", "5550002", 1)));
		assertTrue(devices.hasDevice("111"));
		assertFalse(devices.hasDevice("333"));

		devices.updateDevice(new DeviceInfo("Van", "111", "5550009", 3));
		DeviceInfo car = devices.getDevices().get(0);
		assertEquals("Van 111 5550009 3", car.name + " " + car.imei + " " + car.mobile + " " + car.devicetype);

		devices.deleteDevice(car);
		assertFalse(devices.hasDevice("111"));
		assertEquals("222", devices.getDevices().get(0).imei);
		assertEquals(1, devices.getDevices().size());

		SendDao sends = new SendDao(context);
		sends.insertSend(send("111", "123"));
		sends.insertSend(send("222", "where"));
		sends.insertSend(send("111", "SOS"));
		List<SendRecord> list = sends.getSendsByImei("111");
		assertEquals(2, list.size());
		assertEquals("SOS", list.get(0).command);
		assertEquals("123", list.get(1).command);
	}

	private static SendRecord send(String imei, String command) {
		SendRecord record = new SendRecord();
		record.imei = imei;
		record.time = "2024/01/01 10:00:00";
		record.command = command;
		record.description = command;
		return record;
	}
}
