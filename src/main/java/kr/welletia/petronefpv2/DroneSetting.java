package kr.welletia.petronefpv2;

import kr.welletia.common.controller.SettingControl;

// Drone의 Flight/Drive status를 가지고 있는 클래스
public class DroneSetting {

	// 드론 상태가 none 일 때
	public static byte DroneModeNone = 0;
	// 드론 상태가 비행상태 일 때
	public static byte DroneModeFlight = 0x10;
	// 드론 상태가 무가드 상태 일 때
	public static byte DroneModeFlightNoGuard = 0x11;
	// 드론 상태가 비행 FPV 상태 일 때
	public static byte DroneModeFlightFPV = 0x12;
	// 드론 상태가 주행 상태 일 때
	public static byte DroneModeDrive = 0x20;
	// 드론 상태가 주행 FPV 상태 일 때
	public static byte DroneModeDriveFPV = 0x21;
	// 드론 상태가 테스트 상태 일 때
	public static byte DroneModeTest = 0x30;

	// Drone 클래스의 instance 변수
    private static DroneSetting mInstance = null;

    // Drone의 Flight status 변수
    private DroneFlightStatus mFlightStatus;
    // Drone의 Drive status 변수
    private DroneDriveStatus mDriveStatus;
    // 드론 모드 변수
    private int mDroneMode;
    // Drone 제어 설정 instance
    private SettingControl mSettingControl = new SettingControl();
    // 드론이 뒤집혀 있는지 여부
    private boolean mReverse = false;

    // Drone 싱글턴 instance 리턴하는 메소드
    public synchronized static DroneSetting getInstance() {
        // Lazy creation happens under the class lock, so concurrent callers get one instance.
        if (mInstance == null ) {
            mInstance = new DroneSetting();
        }
        return mInstance;
    }

    // Drone 클래스의 control instance 리턴하는 메소드
    public SettingControl getControl() {
		return mSettingControl;
	}

    // Drone 클래스 control instance 업데이트 하는 메소드
    public void updateControl(SettingControl value) {
		// Fields are copied into the existing instance, so references already obtained from
		// getControl() see the new values.
		mSettingControl.flightControlMode = value.flightControlMode;
        mSettingControl.flightControlMethod = value.flightControlMethod;
        mSettingControl.flightMode = value.flightMode;
        mSettingControl.driveControlMode = value.driveControlMode;
        mSettingControl.driveControlMethod = value.driveControlMethod;
        mSettingControl.cameraMode = value.cameraMode;
	}

    // 현재 드론 모드(비행/주행)의 컨트롤 모드 리턴하는 메소드
	public int getControlMode() {
		// Any mode below DroneModeDrive (0x20) counts as flight, including DroneModeNone (0) and
		// the 0x1x flight variants. Drive, DriveFPV and Test (0x30) use the drive control mode.
		return (mDroneMode < DroneSetting.DroneModeDrive ? mSettingControl.flightControlMode : mSettingControl.driveControlMode);
	}

	// 드론 모드 설정하는 메소드
	public void setDroneMode(int value) {
		mDroneMode = value;
	}

	// 비행 상태인지 아닌지 체크하는 메소드
	public boolean isFlightMode() {
		return mDroneMode < DroneSetting.DroneModeDrive;
	}

    // 드론이 뒤집혀 있는지 리턴하는 메소드
	public boolean isReverse() {
		return mReverse;
	}

    // 드론 상태 값 설정하는 메소드
    public void setDroneStatus(int status, boolean isReverse) {
		if ( mDroneMode < DroneSetting.DroneModeDrive) {
			// The status is used directly as an enum ordinal, so a value outside the enum's range
			// throws ArrayIndexOutOfBoundsException. Which enum it is decoded into depends on the
			// mode, so setDroneMode must be called first.
			mFlightStatus = DroneFlightStatus.fromInt(status);
		} else {
			mDriveStatus = DroneDriveStatus.fromInt(status);
		}

		mReverse = isReverse;
	}

    // flight status 리턴하는 메소드
	public DroneFlightStatus getFlightStatus() {
		return mFlightStatus;
	}

    // Drive status 리턴하는 메소드
	public DroneDriveStatus getDriveStatus() {
		return mDriveStatus;
	}

	// Petrone의 Flight status
	public enum DroneFlightStatus {
		DroneFlightStatusNone, // None
		DroneFlightStatusReady, // 준비상태
		DroneFlightStatusTakeOff, // 이륙 상태
		DroneFlightStatusFlight, // 비행 상태
		DroneFlightStatusFlip, // 뒤집기 상태
		DroneFlightStatusStop, // 정지 상태
		DroneFlightStatusLanding, // 착륙 상태
		DroneFlightStatusReverse,
		DroneFlightStatusAccident, // 쓰러져 있을 때
		DroneFlightStatusError; // 에러

		private static DroneFlightStatus values[] = null;

		public static DroneFlightStatus fromInt(int value) {
			if (values == null) {
				// The values() array is cached because values() builds a new array on every call.
				values = DroneFlightStatus.values();
			}
			return values[value];
		}
	}

	// Petrone의 Drive status
	public enum DroneDriveStatus {
		DroneDriveStatusNone, // None
		DroneDriveStatusReady, // 준비상태
		DroneDriveStatusStart, // 시작 상태
		DroneDriveStatusDrive, // 주행 상태
		DroneDriveStatusStop, // 정지 상태
		DroneDriveStatusAccident, // 쓰러져 있을 때
		DroneDriveStatusError; // 에러

		private static DroneDriveStatus values[] = null;

		public static DroneDriveStatus fromInt(int value) {
			if (values == null) {
				values = DroneDriveStatus.values();
			}
			return values[value];
		}
	}

}
