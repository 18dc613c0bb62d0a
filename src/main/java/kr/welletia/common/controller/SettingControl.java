package kr.welletia.common.controller;

public class SettingControl {
	public int flightControlMode; // 1:자세 2:속도조정
	public int flightControlMethod; // 1:스틱 2:기울이기
	public int flightMode; // 1:기체기준조종 2:사용자기준조종
	public int driveControlMode; // 0:캐터필러 1:조향
	public int driveControlMethod; // 1:스틱 2:기울이기
	public int cameraMode; // 카메라제어모드
	
	public SettingControl() {
		init();
	}
	
	/**
	 * Copies field by field, so the new object is independent of origin.
	 */
	public SettingControl(SettingControl origin) {
		flightControlMode = origin.flightControlMode;
		flightControlMethod = origin.flightControlMethod; 
		flightMode = origin.flightMode;
		driveControlMode = origin.driveControlMode;
		driveControlMethod = origin.driveControlMethod;
		cameraMode = origin.cameraMode;
	}
	
	/**
	 * These defaults match the fallbacks used by SettingController.LoadPreference.
	 */
	public void init() {
		  flightControlMode   = 1;  // 비행제어모드 1:자세 2:속도
          flightControlMethod = 1;  // 조종방식 1:스틱 2:기울이기
          flightMode          = 1;  // 비행모드
          driveControlMode    = 0;  // 조종모드 0:캐터필러 1:조향
          driveControlMethod  = 1;  // 조종방식 1:스틱 2:기울이기
          cameraMode          = 2;  // 카메라제어모드
	}
}
