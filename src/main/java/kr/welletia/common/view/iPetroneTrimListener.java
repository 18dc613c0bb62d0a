package kr.welletia.common.view;

// Petrone 설정 중 기체 영점 설정을 위한 인터페이스
public interface iPetroneTrimListener {
	// 비행영점 값 업데이트
    public void updateFlightTrim(int upDown, int frontRear, int leftRight, int turn);
    // 주행영점 값 업데이트
    public void updateDriveTrim(int leftRight);
}
