package kr.welletia.common.view;

// Petrone 설정 중 속도 설정을 위한 인터페이스
public interface iPetroneSpeedListener {
	// 비행 속도 업데이트
    public void updateFlightSpeed(int upDown, int frontRear, int leftRight, int yaw);
    // 주행 속도 업데이트
    public void updateDriveSpeed(int frontRear, int leftRight);
}
