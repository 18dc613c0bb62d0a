package kr.welletia.petronefpv2;

// 가상 컨트롤러 상태값을 가지고 있는 클래스
public final class GamepadState {
	// 가상 컨트롤러가 동작중인지 상태
	public boolean gamepadMode = false;
	// shot 버튼이 클릭됬는지
	public boolean shot = false;
	// 좌측 조이스틱 X축
	public int xLeft = 0;
	// 우측 조이스틱 X축
	public int xRight = 0;
	// 좌측 조이스틱 Y축
	public int yLeft = 0;
	// 우측 조이스틱 Y축
	public int yRight = 0;

	public GamepadState() {}

	// 복제시 리턴해주는 메소드
	public GamepadState Clone() {
		// gamepadMode is not copied, so the clone always starts with gamepadMode false.
		GamepadState t = new GamepadState();
		t.xLeft = xLeft;
		t.yLeft = yLeft;
		t.xRight = xRight;
		t.yRight = yRight;

		t.shot = shot;

		return t;
	}
}
