/*
 * Input categories that DeviceRecognizer assigns, with UNRECOGNIZED used when no source test
 * matches.
 */
package kr.welletia.common.controller;

public enum DeviceInputType {
	DPAD,
	GAMEPAD,
	KEYBOARD,
	MOUSE,
	STYLUS,
	TOUCHPAD,
	TOUCHSCREEN,
	TRACKBALL,
	TVREMOTE,
	UNRECOGNIZED;
}
