/*
 * Callbacks for a controller connecting or changing, and for disconnecting by device id.
 */
package kr.welletia.common.controller;

public interface ControllerListener {
	void onControllerConnect(DeviceController deviceController);

	void onControllerDisconnect(int deviceId);

	void onControllerChange(DeviceController deviceController);
}
