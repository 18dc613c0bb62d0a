package kr.welletia.common.view;

// Petrone 설정 중 기체 RGB 설정을 위한 인터페이스
public interface iRGBListener {
	// R값 변경 콜백
    public void onRedChange(int position);
    // G값 변경 콜백
    public void onGreenChange(int position);
    // B값 변경 콜백
    public void onBlueChange(int position);
}
