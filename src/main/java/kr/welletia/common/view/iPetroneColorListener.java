package kr.welletia.common.view;

// Petrone 설정 중 LED 세팅을 위한 인터페이스
public interface iPetroneColorListener {
    // 비행모드 LED 업데이트
    public void updateFlightEye(int color);
    // 비행모드 팔 LED 업데이트
    public void updateFlightArm(int color);

    // 주행모드 LED 업데이트
	public void updateDriveEye(int color);
	// 주행모드 팔 LED 업데이트
	public void updateDriveArm(int color);
}
