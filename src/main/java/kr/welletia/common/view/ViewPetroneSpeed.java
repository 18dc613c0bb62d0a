/*
 * Edits the speed values on one tab of the setting screen: four flight seekbars and two drive
 * seekbars, with flight and drive tabs that show one group at a time. Seekbar changes are written
 * into a working SettingSpeed built from SettingController's speed, and each change sets a dirty
 * flag for its mode. onApply sends only the modes whose flag is set through the speed listener,
 * then clears those flags. onDefault resets the working values and flags both modes. onReloadUI
 * rebuilds the working values from SettingController and redraws the seekbars.
 */
package kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import kr.welletia.common.controller.SettingController;
import kr.welletia.common.controller.SettingSpeed;
import kr.welletia.petronefpv2.R;

public class ViewPetroneSpeed extends ViewPetroneSettingBase {

	// ----------------------------------------------------------------------
	// Private - Variables
	// ----------------------------------------------------------------------
	/** setting speed */
	private SettingSpeed speed;
	/** speed listener */
	protected iPetroneSpeedListener speedListener;

	/** updated flight */
	private boolean updatedFlight = false;
	/** updated drive */
	private boolean updatedDrive = false;

	// ----------------------------------------------------------------------
	// Private - View
	// ----------------------------------------------------------------------
	/** control layout */
	private FrameLayout controlFlight, controlDrive;

	/** flight setting */
	private SeekbarSetting flightUpDown, flightFrontRear, flightLeftRight,
			flightYaw;
	/** drive setting */
	private SeekbarSetting driveFrontRear, driveLeftRight;

	// ----------------------------------------------------------------------
	// Private - Listener
	// ----------------------------------------------------------------------
	/** on tab button touch listener */
	private View.OnTouchListener mTabTouchListener = new View.OnTouchListener() {
		// Switches between the flight and drive seekbar groups. The flight and drive buttons are
		// the base class fields, assigned in initView; a tap on the tab already selected changes
		// nothing.
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setHovered(true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setHovered(false);
				// A release outside the button, past any of its edges, is ignored as a cancelled
				// tap.
				if (event.getX() < 0 || event.getY() < 0 || event.getX() >= view.getRight() - view.getLeft() || event
						.getY() >= view.getBottom() - view.getTop()) {
					return true;
				}
				if (view == flight) {
					if (!flight.isSelected()) {
						flight.setSelected(true);
						drive.setSelected(false);

						controlFlight.setVisibility(View.VISIBLE);
						controlDrive.setVisibility(View.INVISIBLE);
					}
				} else if (view == drive) {
					if (!drive.isSelected()) {
						flight.setSelected(false);
						drive.setSelected(true);

						controlFlight.setVisibility(View.INVISIBLE);
						controlDrive.setVisibility(View.VISIBLE);
					}
				}
			}
			return true;
		}
	};

	/** on seek change listener */
	private SeekbarSetting.OnSeekListener mSeekListener = new SeekbarSetting
			.OnSeekListener() {
		// Each branch notifies the setting listener (on the setting screen this re-enables apply),
		// marks its mode dirty and stores the new progress. For example, moving driveFrontRear to
		// 40 sets speed.driveFrontRear to 40 and sets updatedDrive, leaving updatedFlight
		// unchanged. A seek view that matches none of the six fields changes nothing.
		@Override
		public boolean onSeekChange(View seek, int progress) {
			if (seek == flightUpDown) {
				// settingListener stays null until setPetroneSettingListener is called, so every
				// branch checks it first.
				if (settingListener != null) {
					settingListener.changeSetting();
				}

				updatedFlight = true;
				speed.flightUpDown = progress;
			} else if (seek == flightFrontRear) {
				if (settingListener != null) {
					settingListener.changeSetting();
				}

				updatedFlight = true;
				speed.flightFrontRear = progress;
			} else if (seek == flightLeftRight) {
				if (settingListener != null) {
					settingListener.changeSetting();
				}

				updatedFlight = true;
				speed.flightLeftRight = progress;
			} else if (seek == flightYaw) {
				if (settingListener != null) {
					settingListener.changeSetting();
				}

				updatedFlight = true;
				speed.flightYaw = progress;
			} else if (seek == driveFrontRear) {
				if (settingListener != null) {
					settingListener.changeSetting();
				}

				updatedDrive = true;
				speed.driveFrontRear = progress;
			} else if (seek == driveLeftRight) {
				if (settingListener != null) {
					settingListener.changeSetting();
				}

				updatedDrive = true;
				speed.driveLeftRight = progress;
			}
			return true;
		}
	};

	// ----------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------
	/**
	 * constructor
	 * 
	 * @param context
	 *            context
	 */
	public ViewPetroneSpeed(Context context) {
		super(context);

		initView();
	}

	/**
	 * constructor
	 * 
	 * @param context
	 *            context
	 * @param attrs
	 *            attribute set
	 */
	public ViewPetroneSpeed(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	/**
	 * constructor
	 * 
	 * @param context
	 *            context
	 * @param attrs
	 *            attribute set
	 * @param defStyle
	 *            style
	 */
	public ViewPetroneSpeed(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		initView();
	}

	// ----------------------------------------------------------------------
	// Private - Methods
	// ----------------------------------------------------------------------
	/**
	 * initialize view
	 */
	private void initView() {
		inflate(getContext(), R.layout.setting_speed, this);

		// The working values start from SettingController's current speed. Seekbar edits go into
		// this object, not into SettingController.
		speed = new SettingSpeed(
				 SettingController.getInstance().getSpeed());

		// button
		flight = findViewById(R.id.settings_button_flight);
		drive = findViewById(R.id.settings_button_drive);

		flight.setOnTouchListener(mTabTouchListener);
		drive.setOnTouchListener(mTabTouchListener);

		controlFlight = findViewById(R.id.speedPanelFlight);
		controlDrive = findViewById(R.id.speedPanelDrive);

		// The panel starts on the flight tab, with the flight group visible and the drive group
		// hidden.
		controlFlight.setVisibility(View.VISIBLE);
		controlDrive.setVisibility(View.INVISIBLE);
		flight.setSelected(true);

		// seek
		flightUpDown = findViewById(R.id.seek_speed_flight_updown);
		flightFrontRear = findViewById(R.id
						.seek_speed_flight_frontrear);
		flightLeftRight = findViewById(R.id
						.seek_speed_flight_leftright);
		flightYaw = findViewById(R.id.seek_speed_flight_yaw);

		driveFrontRear = findViewById(R.id
						.seek_speed_drive_frontrear);
		driveLeftRight = findViewById(R.id
						.seek_speed_drive_leftright);

		// One shared listener serves all six seekbars and tells them apart by object identity.
		flightUpDown.setOnSeekListener(mSeekListener);
		flightFrontRear.setOnSeekListener(mSeekListener);
		flightLeftRight.setOnSeekListener(mSeekListener);
		flightYaw.setOnSeekListener(mSeekListener);
		driveFrontRear.setOnSeekListener(mSeekListener);
		driveLeftRight.setOnSeekListener(mSeekListener);

		// initUI runs last because it reads all six seekbar fields found above.
		initUI();
	}

	// ----------------------------------------------------------------------
	// Public - Methods
	// ----------------------------------------------------------------------
	/**
	 * update UI
	 */
	public void onReloadUI() {
		speed = new SettingSpeed(
				SettingController.getInstance().getSpeed());

		initUI();
	}

	/**
	 * initialize UI
	 */
	private void initUI() {
		// Copies the working values into the six seekbars; it runs at startup, on reload and after
		// a reset to defaults.
		flightUpDown.setProgress(speed.flightUpDown);
		flightFrontRear.setProgress(speed.flightFrontRear);
		flightLeftRight.setProgress(speed.flightLeftRight);
		flightYaw.setProgress(speed.flightYaw);
		
		driveFrontRear.setProgress(speed.driveFrontRear);
		driveLeftRight.setProgress(speed.driveLeftRight);
	}

	/**
	 * reset speed to default values and mark both modes as changed
	 */
	public void onDefault() {
		// speed.init resets only the working values; SettingController keeps its own values until
		// apply.
		speed.init();

		// Both flags are set so the next apply sends all six values, not just those moved since
		// the last apply.
		updatedFlight = true;
		updatedDrive = true;

		if (settingListener != null) {
			settingListener.changeSetting();
		}

		initUI();
	}

	/**
	 * send changed speed values to the speed listener
	 */
	public void onApply() {
		// speedListener is used without a null check, so setPetroneSpeedListener must be called
		// first; ViewPetroneSetting does this in its initView. Example: if only flightYaw moved,
		// this sends all four flight values and skips updateDriveSpeed.
		if (updatedFlight) {
			speedListener.updateFlightSpeed(speed.flightUpDown,
					speed.flightFrontRear,
					speed.flightLeftRight,
					speed.flightYaw);
			// Clearing each flag after sending means a later apply with no new edits in that mode
			// sends nothing for it.
			updatedFlight = false;
		}

		if (updatedDrive) {
			speedListener.updateDriveSpeed(speed.driveFrontRear,
					speed.driveLeftRight);
			updatedDrive = false;
		}
	}

	/**
	 * set speed listener
	 * 
	 * @param listener
	 *            speed listener
	 */
	public void setPetroneSpeedListener(final iPetroneSpeedListener
			listener) {
		// Only one speed listener is kept, and a later call replaces it.
		speedListener = listener;
	}
}
