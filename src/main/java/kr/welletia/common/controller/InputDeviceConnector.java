/*
 * Registers with the system InputManager as its device listener and turns each add, change or
 * removal into a call on the ControllerListener, wrapping each device it can still look up in a
 * DeviceController. Callbacks arrive only between startDetectingDevices and stopDetectingDevices,
 * which unregisters this same instance. getConnectedDevicesList builds a fresh snapshot of the
 * current ids and does not go through the listener.
 */
package kr.welletia.common.controller;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

/**
 * Watches the system's input devices and reports them to a ControllerListener.
 */
public class InputDeviceConnector implements InputManager.InputDeviceListener {
	private final InputManager inputManager;
	private final ControllerListener listener;

	public InputDeviceConnector(Context context, ControllerListener listener) {
		this.inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
		this.listener = listener;
	}

	/**
	 * Reports every device already connected, then each one added, removed or changed.
	 */
	public void startDetectingDevices() {
		// A null handler runs the callbacks on the calling thread's looper. Registering before the
		// loop means a device added in between is not missed, though it may then be reported
		// twice.
		inputManager.registerInputDeviceListener(this, null);
		for (int id : inputManager.getInputDeviceIds()) {
			onInputDeviceAdded(id);
		}
	}

	public void stopDetectingDevices() {
		inputManager.unregisterInputDeviceListener(this);
	}

	public DeviceController[] getConnectedDevicesList() {
		int[] ids = inputManager.getInputDeviceIds();
		DeviceController[] devices = new DeviceController[ids.length];
		for (int i = 0; i < ids.length; i++) {
			devices[i] = new DeviceController(inputManager.getInputDevice(ids[i]));
		}
		return devices;
	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		InputDevice device = inputManager.getInputDevice(deviceId);
		// A device that is gone between the notice and the lookup gives null, and nothing is
		// reported for it.
		if (device != null) {
			listener.onControllerConnect(new DeviceController(device));
		}
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		listener.onControllerDisconnect(deviceId);
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
		InputDevice device = inputManager.getInputDevice(deviceId);
		if (device != null) {
			listener.onControllerChange(new DeviceController(device));
		}
	}
}
