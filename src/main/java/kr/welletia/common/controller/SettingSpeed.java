/*
 * Six speed values for flight and drive, each defaulting to 80 through init.
 */
package kr.welletia.common.controller;

public class SettingSpeed {
	public int flightUpDown;
	public int flightFrontRear;
	public int flightLeftRight;
	public int flightYaw;
	public int driveFrontRear;
	public int driveLeftRight;
	
	public SettingSpeed() {
		init();
	}
	
	/**
	 * Copies field by field, so any new field must be added here, in init and in
	 * SettingController's load and save.
	 */
	public SettingSpeed(SettingSpeed origin) {
		flightUpDown = origin.flightUpDown;
		flightFrontRear = origin.flightFrontRear;
		flightLeftRight = origin.flightLeftRight;
		flightYaw = origin.flightYaw;
		driveFrontRear = origin.driveFrontRear;
		driveLeftRight = origin.driveLeftRight;
	}
	
	public void init() {
		flightUpDown = 80;
		flightFrontRear = 80;
		flightLeftRight = 80;
		flightYaw = 80;
		driveFrontRear = 80;
		driveLeftRight = 80;
	}
}
