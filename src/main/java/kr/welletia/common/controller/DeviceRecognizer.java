/*
 * Maps an Android InputDevice to one DeviceInputType. It tests the device's source bitmask in a
 * fixed priority order and returns the first match.
 */
package kr.welletia.common.controller;

import android.view.InputDevice;

public class DeviceRecognizer 
{	
	/**
	 * dev must not be null. Keyboards are split by keyboard type: alphabetic gives KEYBOARD and
	 * non-alphabetic gives TVREMOTE. A keyboard of neither type falls through to the DPAD test.
	 */
	public static DeviceInputType getDeviceInputType (InputDevice dev)
	{
		DeviceInputType type;
		
		// Each test requires every bit of the source constant, so sources that share only a class
		// bit do not match. Earlier tests win, so a device that reports both gamepad and keyboard
		// sources is GAMEPAD.
		if ((dev.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (dev.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
			// JOYSTICK/GAMEPAD:
			type = DeviceInputType.GAMEPAD;
		} else if ((dev.getSources() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS || (dev.getSources() & InputDevice.SOURCE_BLUETOOTH_STYLUS) == InputDevice.SOURCE_BLUETOOTH_STYLUS) {
			// STYLUS:
			type = DeviceInputType.STYLUS;
		} else if ((dev.getSources() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) {
			// TOUCHPAD:
			type = DeviceInputType.TOUCHPAD;
		} else if ( (dev.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
			//TOUCHSCREEN:
			type = DeviceInputType.TOUCHSCREEN;
		} else if ((dev.getSources() & InputDevice.SOURCE_TRACKBALL) == InputDevice.SOURCE_TRACKBALL) {
			//TRACKBALL
			type = DeviceInputType.TRACKBALL;
		} else if ((dev.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
			//MOUSE
			type = DeviceInputType.MOUSE;
		} else if ((dev.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD && dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
			//KEYBOARD
			type = DeviceInputType.KEYBOARD;
		} else if ((dev.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD && dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC) {
			//TV REMOTE
			type = DeviceInputType.TVREMOTE;
		} else if ((dev.getSources() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) {
			//DPAD
			type = DeviceInputType.DPAD;
		} else {
			//UNRECOGNIZED
			type = DeviceInputType.UNRECOGNIZED;
		}

		
		return type;
	}
}
