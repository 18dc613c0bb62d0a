package kr.welletia.common.view;

// Petrone 설정 중 비행/주행모드를 바꾸기 위한 인터페이스
public interface iPetroneControlListener {
	// 비행모드 변경 콜백
    public void updateFlightMode(int modeFlight);

    // 주행모드 변경 콜백
    public void updateDriveControlMode(int modeDrive);
    // 주행모드 제어모드 변경 콜백
    public void updateDriveControlMethod(int methodDrive);

    // 비행모드 변경 콜백
    public void updateFlightControlMode(int modeFlight);
    // 비행모드 제어모드 변경 콜백
    public void updateFlightControlMethod(int methodFlight);

    // 카메라 제어모드 변경 콜백
    public void updateCameraControlMode(int modeCamera);
}
