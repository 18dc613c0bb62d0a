/*
 * Turns virtual stick positions, or readings from the CC2531 serial controller, into four-value
 * yaw, throttle, roll and pitch commands sent through NetworkManager. setLeftPos and setRightPos
 * write into one shared GamepadState; UpdatePress then pushes deflected axes outward while
 * gamepadMode is on and mirrors axes in drive mode; sendControl reads the state and scales it by
 * the speed settings. The synchronized methods hold the instance lock around each read or write of
 * that state.
 */
package kr.welletia.petronefpv2;

import kr.welletia.common.controller.CC2531SerialController;
import kr.welletia.common.controller.SettingController;
import kr.welletia.common.controller.SettingSpeed;

// 가상 컨트롤러 클래스
public class GamepadController {
	// 맴버변수 선언
	private static final String TAG = GamepadController.class.getName();
	/**
	 * Single shared controller, created lazily by getInstance; the private constructor leaves
	 * getInstance as the only way to get one.
	 */
	private static GamepadController instance = null;
	// GamepadState 선언
	private GamepadState gamepadState = new GamepadState();

	public static GamepadController getInstance() {
        if (instance == null) {
            instance = new GamepadController();
        }
        return instance;
    }

    private GamepadController() {
	}

	// 조이스틱 값을 갱신하는 메소드
	// synchronized 멀티스레드 환경에서 하나의 스레드만 실행
	public synchronized void UpdatePress() {
		// 가상컨트롤러 동작 중?
		if (gamepadState.gamepadMode) {
		    // 좌측 조이스틱 X축
			if (gamepadState.xLeft > 0) {
				// Each call moves a deflected axis 5 further from zero and clamps it to ±100: 97
				// becomes 100 and -3 becomes -8. An axis at exactly 0 stays at 0.
				gamepadState.xLeft = Math.min(gamepadState.xLeft + 5, 100);
			} else if (gamepadState.xLeft < 0) {
				gamepadState.xLeft = Math.max(gamepadState.xLeft - 5, -100);
			}
			// 좌측 조이스틱 Y축
			if (gamepadState.yLeft > 0) {
				gamepadState.yLeft = Math.min(gamepadState.yLeft + 5, 100);
			} else if (gamepadState.yLeft < 0) {
				gamepadState.yLeft = Math.max(gamepadState.yLeft - 5, -100);
			}
			// 우측 조이스틱 X축
			if (gamepadState.xRight > 0) {
				gamepadState.xRight = Math.min(gamepadState.xRight + 5, 100);
			} else if (gamepadState.xRight < 0) {
				gamepadState.xRight = Math.max(gamepadState.xRight - 5, -100);
			}
			// 우측 조이스틱 Y축
			if (gamepadState.yRight > 0) {
				gamepadState.yRight = Math.min(gamepadState.yRight + 5, 100);
			} else if (gamepadState.yRight < 0) {
				gamepadState.yRight = Math.max(gamepadState.yRight - 5, -100);
			}
		}

		// 비행 모드가 아닐때 (flight control mode 0 swaps the X axes as setLeftPos and setRightPos
		// store them, so repeated calls leave them in place)
		if (!DroneSetting.getInstance().isFlightMode()) {
			// Drive control mode 1 copies left X onto right X, and mode 2 copies right Y onto left
			// Y, so one stick feeds both values. This step runs whether gamepadMode is on or off.
			if (DroneSetting.getInstance().getControlMode() == 1) {
				gamepadState.xRight = gamepadState.xLeft;
			} else if (DroneSetting.getInstance().getControlMode() == 2) {
				gamepadState.yLeft = gamepadState.yRight;
			}
		}
	}

	// gamepadState의 gamepadMode 설정
	public synchronized void startControl(boolean mode) {
		// Only this flag turns on the outward ramp in UpdatePress.
		gamepadState.gamepadMode = mode;
	}

	// 모든 축이 0이면 gamepadMode 해제
	public synchronized void checkControl() {
		// gamepadMode is cleared only when all four axes are zero; the shot flag is not checked.
		if (gamepadState.xLeft == 0 && gamepadState.yLeft == 0
				&& gamepadState.xRight == 0 && gamepadState.yRight == 0) {
			gamepadState.gamepadMode = false;
		}
	}
    // 이륙버튼 클릭
    public synchronized void buttonTakeoff() {
		gamepadState.shot = false;

		// Zeroing every axis means the next sendControl takes its input from the CC2531 if that
		// controller is connected.
		gamepadState.xLeft = 0;
		gamepadState.yLeft = 0;
		gamepadState.xRight = 0;
		gamepadState.yRight = 0;

		// Only a Ready flight status sends takeoff; any other status, including null before
		// setDroneStatus is first called, sends landing. In drive mode nothing is sent, but the
		// axes are still cleared.
		if (DroneSetting.getInstance().isFlightMode()) {
			if (DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusReady) {
				NetworkManager.getInstance().sendTakeoff();
			} else {
				NetworkManager.getInstance().sendLanding();
			}
		}
	}

	// 비상정지 버튼 클릭
	public synchronized void buttonEMStop() {
		gamepadState.shot = false;

		gamepadState.xLeft = 0;
		gamepadState.yLeft = 0;
		gamepadState.xRight = 0;
		gamepadState.yRight = 0;

		// The emergency stop is sent in both flight and drive mode.
		NetworkManager.getInstance().sendEmStop();
	}

    // shot 버튼 놓을 때
	public synchronized void buttonUp(int event) {
		gamepadState.shot = false;
	}

	// shot 버튼 누를때
	public synchronized void buttonDown(int event) {
		gamepadState.shot = true;
	}

	// 좌측 조이스틱의 포지션 설정
	public synchronized void setLeftPos(float x, float y) {
		if (swapsX()) {
			gamepadState.xRight = (int) x;
		} else {
			gamepadState.xLeft = (int) x;
		}
		// Y is negated and then truncated to an int, so y = 37.8 is stored as -37.
		gamepadState.yLeft = (int) -y;
	}

	// 우측 조이스틱의 포지션 설정
	public synchronized void setRightPos(float x, float y) {
		if (swapsX()) {
			gamepadState.xLeft = (int) x;
		} else {
			gamepadState.xRight = (int) x;
		}
		gamepadState.yRight = (int) -y;
	}

	// In flight control mode 0 the left stick's X is stored as the right X and the other way round.
	private boolean swapsX() {
		// True only in flight mode with control mode 0. In that case setLeftPos writes xRight and
		// setRightPos writes xLeft.
		return DroneSetting.getInstance().isFlightMode() && DroneSetting.getInstance().getControlMode() == 0;
	}

	// 조이스틱 값 전달
	public synchronized void sendControl() {
		// Speed settings act as percentages using integer division: 80 * 50 / 100 = 40, and -3 *
		// 50 / 100 = -1 because the result truncates toward zero.
		SettingSpeed setSpeed = SettingController.getInstance().getSpeed();
		// CC2531으로부터 값을 받아서 처리함.
		if (CC2531SerialController.getInstance().isConnected() && gamepadState.xLeft == 0 && gamepadState.xRight == 0 && gamepadState.yLeft == 0 && gamepadState.yRight == 0) {
			// 비행 모드 일때
			if (DroneSetting.getInstance().isFlightMode()) {
				// When the flight control mode is not 0, serial throttle goes to the throttle
				// slot, and roll and pitch are negated. In mode 0, negated pitch goes to the
				// throttle slot and throttle goes to the pitch slot.
				if(SettingController.getInstance().getControl().flightControlMode != 0) {
					NetworkManager.getInstance().sendControl((CC2531SerialController.getInstance().getYaw() * setSpeed.flightYaw / 100),																	// Yaw
								  (CC2531SerialController.getInstance().getThrottle() * setSpeed.flightUpDown / 100), 														// Throttle
								 -(CC2531SerialController.getInstance().getRoll()		* setSpeed.flightFrontRear / 100), 															// Roll
								 -(CC2531SerialController.getInstance().getPitch() 	* setSpeed.flightLeftRight / 100));															// Pitch
				} else {
					NetworkManager.getInstance().sendControl((CC2531SerialController.getInstance().getYaw() * setSpeed.flightYaw / 100),																	// Yaw
								 -(CC2531SerialController.getInstance().getPitch() 	* setSpeed.flightUpDown / 100), 															// Throttle
								 -(CC2531SerialController.getInstance().getRoll()		* setSpeed.flightFrontRear / 100), 															// Roll
								  (CC2531SerialController.getInstance().getThrottle() * setSpeed.flightLeftRight / 100));
				}
			}
			// 비행 모드가 아닐때
			else {
				// Yaw and the fourth value are passed unscaled here. Only the throttle and roll
				// slots use the drive speeds. Mode 1 reuses yaw as roll, and other modes fill the
				// yaw slot from roll.
				if(SettingController.getInstance().getControl().driveControlMode == 0) {
					NetworkManager.getInstance().sendControl((CC2531SerialController.getInstance().getYaw()),																			// Yaw
								  (CC2531SerialController.getInstance().getThrottle() * setSpeed.driveFrontRear / 100), 													// Throttle
								 -(CC2531SerialController.getInstance().getRoll()		* setSpeed.driveLeftRight / 100), 															// Roll
								  (CC2531SerialController.getInstance().getPitch()));
				} else if (SettingController.getInstance().getControl().driveControlMode == 1){
					NetworkManager.getInstance().sendControl((CC2531SerialController.getInstance().getYaw()),																			// Yaw
								  (CC2531SerialController.getInstance().getThrottle() * setSpeed.driveFrontRear / 100), 													// Throttle
								  (CC2531SerialController.getInstance().getYaw() 	   * setSpeed.driveLeftRight / 100), 															// Roll
								  (CC2531SerialController.getInstance().getPitch()));
				} else {
					NetworkManager.getInstance().sendControl((CC2531SerialController.getInstance().getRoll()),																			// Yaw
								 -(CC2531SerialController.getInstance().getPitch() 	* setSpeed.driveFrontRear / 100), 															// Throttle
								 -(CC2531SerialController.getInstance().getRoll()		* setSpeed.driveLeftRight / 100), 															// Roll
								  (CC2531SerialController.getInstance().getPitch()));
				}
			}
		}
		// CC2531이 연결되지 않았거나 가상 컨트롤러 입력이 있으면 가상 컨트롤러 값 전달함.
		else {
			// 비행 모드 일때
			if (DroneSetting.getInstance().isFlightMode()) {
				// In mode 0 the Y axes are swapped as well. Together with swapsX, the right
				// stick's X (stored as xLeft) becomes yaw and its Y becomes throttle, while the
				// left stick's X (stored as xRight) becomes roll and its Y becomes pitch.
				if(SettingController.getInstance().getControl().flightControlMode != 0) {
					NetworkManager.getInstance().sendControl((gamepadState.xLeft		* setSpeed.flightYaw / 100),																		// Yaw
									  (gamepadState.yLeft		* setSpeed.flightUpDown / 100), 															// Throttle
									  (gamepadState.xRight		* setSpeed.flightFrontRear / 100), 															// Roll
									  (gamepadState.yRight		* setSpeed.flightLeftRight / 100));														// Pitch
				}
				else {
					NetworkManager.getInstance().sendControl((gamepadState.xLeft		* setSpeed.flightYaw / 100),																		// Yaw
									  (gamepadState.yRight		* setSpeed.flightUpDown / 100), 															// Throttle
									  (gamepadState.xRight		* setSpeed.flightFrontRear / 100), 															// Roll
									  (gamepadState.yLeft		* setSpeed.flightLeftRight / 100));														// Pitch
				}
			}
			// 비행 모드가 아닐때
			else {
				if(SettingController.getInstance().getControl().driveControlMode == 0) {
					// In drive mode 0, yaw is the negated left X with no speed scaling.
					NetworkManager.getInstance().sendControl((-gamepadState.xLeft)																							// Yaw
							, (gamepadState.yLeft 				* setSpeed.driveFrontRear / 100)																					// Throttle
							, (gamepadState.xRight	 			* setSpeed.driveLeftRight / 100)																					// Roll
							, (gamepadState.yRight));
				}
				else if(SettingController.getInstance().getControl().driveControlMode == 1) {
					// In mode 1, left X feeds both yaw and scaled roll, which matches the
					// mirroring done in UpdatePress.
					NetworkManager.getInstance().sendControl((gamepadState.xLeft)																								// Yaw
							, (gamepadState.yLeft 				* setSpeed.driveFrontRear / 100)																					// Throttle
							, (gamepadState.xLeft 				* setSpeed.driveLeftRight / 100)																					// Roll
							, (gamepadState.yRight));
				}
				else {
					// In any other drive mode, throttle comes from right Y, which UpdatePress also
					// copies into left Y for mode 2. In every drive branch the fourth value is the
					// raw right Y.
					NetworkManager.getInstance().sendControl((gamepadState.xLeft)																								// Yaw
							, (gamepadState.yRight 				* setSpeed.driveFrontRear / 100)																					// Throttle
							, (gamepadState.xRight 				* setSpeed.driveLeftRight / 100)																					// Roll
							, (gamepadState.yRight));
				}
			}
		}
	}

}
