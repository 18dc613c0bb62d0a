package kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import kr.welletia.common.controller.SettingController;
import kr.welletia.common.controller.SettingTrim;
import kr.welletia.petronefpv2.R;

// Petrone 영점 기본 설정화면 클래스
public class ViewPetroneTrim extends ViewPetroneSettingBase {
	// 비행 영점 레이아웃
	private FrameLayout controlFlight;
	// 주행 영점 레이아웃
    private FrameLayout controlDrive;
    // 비행 상하 영점 바
    private SeekbarTrim flightUpDown;
    // 비행 전후 영점 바
    private SeekbarTrim flightFrontRear;
    // 비행 좌우 영점 바
    private SeekbarTrim flightLeftRight;
    // 비행 회전 영점 바
    private SeekbarTrim flightTurn;
    // 주행 좌우 영점 바
    private SeekbarTrim driveLeftRight;

    // Petrone 영점 값 클래스
    private SettingTrim trim;

    // 비행 영점 값 업데이트 변수
    private boolean updatedFlight = false;
    // 주행 영점 값 업데이트 변수
    private boolean updatedDrive = false;

    // 영점 설정 리스너 클래스
    protected iPetroneTrimListener trimListener;

    // 탭 버튼 터치 리스너
    private View.OnTouchListener mTabTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				v.setHovered(true);
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				v.setHovered(false);

				// The tab switches only when the release point lies inside the button's width and
				// height, so a touch that slides off the button before release leaves the current
				// tab unchanged.
				if (e.getX() >= 0 && e.getY() >= 0 && e.getX() < (v.getRight() - v.getLeft()) && e.getY() < (v.getBottom() - v.getTop())) {
					if (v == flight) {
						if (!flight.isSelected()) {
							flight.setSelected(true);
							drive.setSelected(false);

							controlFlight.setVisibility(View.VISIBLE);
							controlDrive.setVisibility(View.INVISIBLE);
						}
					} else if (v == drive) {
						if (!drive.isSelected()) {
							flight.setSelected(false);
							drive.setSelected(true);

							controlFlight.setVisibility(View.INVISIBLE);
							controlDrive.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			// Every event is consumed, so the button's own click handling never runs and tab
			// switching happens only in this listener.
			return true;
		}
	};

    // 화면 갱신 때 호출되는 메소드
    public void onReloadUI() {
    	// Reloads trim from SettingController's current value. The updatedFlight and updatedDrive
    	// flags are left as they were, so pending groups are still sent on the next apply.
    	trim = new SettingTrim(SettingController.getInstance().getTrim());

        initUI();
    }

	// 화면을 초기화 하는 메소드
	private void initUI() {
		flightUpDown.setProgressValue(trim.flightUpDown);
    	flightFrontRear.setProgressValue(trim.flightFrontRear);
    	flightLeftRight.setProgressValue(trim.flightLeftRight);
    	flightTurn.setProgressValue(trim.flightTurn);
    	driveLeftRight.setProgressValue(trim.driveLeftRight);
	}

	// 기본값을 세팅하는 메소드
	@Override
    public void onDefault() {
    	// Both flags are set so the next onApply sends flight and drive trim even if no bar is
    	// moved after resetting.
    	trim.init();

    	updatedFlight = true;
    	updatedDrive = true;

    	if (settingListener != null) {
    		settingListener.changeSetting();
    	}

    	initUI();
	}

    // apply 버튼을 눌렀을때 호출되는 메소드
	@Override
    public void onApply() {
    	// Only groups changed since the last apply are sent, and each flag is cleared after
    	// sending so a second apply does not resend. trimListener is used without a null check
    	// here, so it must be set before any apply that has pending changes.
    	if (updatedFlight) {
    		trimListener.updateFlightTrim(trim.flightUpDown, trim.flightFrontRear, trim.flightLeftRight, trim.flightTurn);
    		updatedFlight = false;
    	}

    	if (updatedDrive) {
    		trimListener.updateDriveTrim(trim.driveLeftRight);
    		updatedDrive = false;
    	}
	}

	// seekbar 값이 바뀔 때 영점 값을 저장하는 리스너
    private SeekbarTrim.OnSeekListener mSeekListener = new SeekbarTrim.OnSeekListener() {
        // Every bar notifies settingListener and records its value in trim. The four flight bars
        // mark only the flight group and the drive bar marks only the drive group, so onApply
        // sends just the group that was touched.
        @Override
        public boolean onSeekChange(View v, int nProgress) {
        	// 비행 영점 바 일 경우
        	if (v == flightUpDown) {
        		if (settingListener != null) {
        			settingListener.changeSetting();
        		}

        		updatedFlight = true;
        		trim.flightUpDown = nProgress;
    		} else if (v == flightFrontRear) {
    			if (settingListener != null) {
        			settingListener.changeSetting();
        		}

        		updatedFlight = true;
        		trim.flightFrontRear = nProgress;
    		} else if (v == flightLeftRight) {
    			if (settingListener != null) {
        			settingListener.changeSetting();
        		}

        		updatedFlight = true;
        		trim.flightLeftRight = nProgress;
    		} else if (v == flightTurn) {
    			if (settingListener != null) {
        			settingListener.changeSetting();
        		}

        		updatedFlight = true;
        		trim.flightTurn = nProgress;
    		} else if (v == driveLeftRight) {
        		if (settingListener != null) {
        			settingListener.changeSetting();
        		}

        		updatedDrive = true;
        		trim.driveLeftRight = nProgress;
        	}

            return true;
        }
    };

    public ViewPetroneTrim(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneTrim(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneTrim(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
    	// The layout must be inflated before any findViewById call below, or every lookup returns
    	// null.
    	inflate(getContext(), R.layout.setting_trim, this);

    	// 영점 값 클래스를 로컬변수에 저장한다.
    	trim = new SettingTrim(SettingController.getInstance().getTrim());
    	// flight 버튼을 찾는다.
    	flight = findViewById(R.id.settingt_button_flight);
    	// drive 버튼을 찾는다.
    	drive = findViewById(R.id.settingt_button_drive);

    	// flight 버튼 터치리스너를 설정한다.
    	flight.setOnTouchListener(mTabTouchListener);
    	// drive 버튼 터치리스너를 설정한다.
    	drive.setOnTouchListener(mTabTouchListener);

    	// flight 컨트롤 레이아웃에 flight layout을 연결한다.
    	controlFlight = findViewById(R.id.trimPanelFlight);
        // drive 컨트롤 레이아웃에 drive layout을 연결한다.
    	controlDrive = findViewById(R.id.trimPanelDrive);

    	// flight 컨트롤 레이아웃을 출력한다.
    	controlFlight.setVisibility(View.VISIBLE);
    	// drive 컨트롤 레이아웃을 출력하지 않는다.
    	controlDrive.setVisibility(View.INVISIBLE);

    	// The flight tab starts selected to match the visible flight panel. The touch listener
    	// relies on isSelected to skip switching to the tab that is already shown.
    	flight.setSelected(true);

    	// 영점 seekbar들을 찾는다.
    	flightUpDown = findViewById(R.id.seek_trim_flight_updown);
    	flightFrontRear = findViewById(R.id.seek_trim_flight_frontrear);
    	flightLeftRight = findViewById(R.id.seek_trim_flight_leftright);
    	flightTurn = findViewById(R.id.seek_trim_flight_turn);
    	driveLeftRight = findViewById(R.id.seek_trim_drive_leftright);

    	// 영점 seekbar 리스너를 설정한다.
    	flightUpDown.setOnSeekListener(mSeekListener);
    	flightFrontRear.setOnSeekListener(mSeekListener);
    	flightLeftRight.setOnSeekListener(mSeekListener);
    	flightTurn.setOnSeekListener(mSeekListener);
    	driveLeftRight.setOnSeekListener(mSeekListener);

    	// UI 초기화
    	initUI();
    }

    // Petrone 영점 설정 리스너를 설정하는 메소드
    public void setPetroneTrimListener(iPetroneTrimListener listener) {
        // This listener receives the trim values when onApply runs.
        trimListener = listener;
    }

}
