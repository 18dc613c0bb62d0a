package kr.welletia.common.view;

// Petrone 설정 변경을 알리기 위한 인터페이스
public interface iPetroneSettingListener {
	// 설정값을 바꿀 때 콜백으로 호출되는 메서드
    public void changeSetting();
}
