/*
 * Five trim values for flight and drive, each defaulting to 50 through init.
 */
package kr.welletia.common.controller;

public class SettingTrim {
	public int flightUpDown;
	public int flightFrontRear;
	public int flightLeftRight;
	public int flightTurn;
	public int driveLeftRight;
	
	public SettingTrim() {
		init();
	}
	
	/**
	 * Copies every field; flightTurn is the field that updateFlightTrim fills from its yaw
	 * argument.
	 */
	public SettingTrim(SettingTrim origin) {
		flightUpDown    = origin.flightUpDown;
		flightFrontRear = origin.flightFrontRear;
		flightLeftRight = origin.flightLeftRight;
		flightTurn      = origin.flightTurn;
		driveLeftRight  = origin.driveLeftRight;
	}
	
	public void init() {
		flightUpDown = 50;
		flightFrontRear = 50;
		flightLeftRight = 50;
		flightTurn = 50;
		driveLeftRight = 50;
	}
}
