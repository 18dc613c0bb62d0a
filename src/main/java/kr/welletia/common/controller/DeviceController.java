/*
 * Holds one InputDevice and asks DeviceRecognizer for its input type on every getType call.
 */
package kr.welletia.common.controller;

import android.view.InputDevice;

/**
 * One connected input device.
 */
public class DeviceController {
	private final InputDevice device;

	public DeviceController(InputDevice device) {
		this.device = device;
	}

	public DeviceInputType getType() {
		return DeviceRecognizer.getDeviceInputType(device);
	}
}
