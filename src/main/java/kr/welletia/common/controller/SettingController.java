/*
 * Keeps one shared set of control, speed, trim and colour settings and moves it between memory and
 * SharedPreferences. The listener update methods write into the live objects. The getters return
 * those same objects rather than copies. LoadPreference fills them from stored ints, and
 * SavePreference writes them all back in one commit. Nothing is stored until SavePreference runs.
 */
package kr.welletia.common.controller;

import android.content.Context;
import android.content.SharedPreferences;

import kr.welletia.common.view.iPetroneColorListener;
import kr.welletia.common.view.iPetroneControlListener;
import kr.welletia.common.view.iPetroneSpeedListener;
import kr.welletia.common.view.iPetroneTrimListener;
import kr.welletia.petronefpv2.R;

public class SettingController implements iPetroneControlListener, iPetroneSpeedListener, iPetroneTrimListener, iPetroneColorListener {
	private static SettingController mInstance;
	private SettingControl control;
	private SettingSpeed speed;
	private SettingTrim trim;
	private SettingColor color;
	
	/**
	 * The constructor is public, so instances other than the getInstance singleton can exist. Its
	 * SettingColor starts all black, because that constructor does not call init.
	 */
	public SettingController() {
		control = new SettingControl();
		speed = new SettingSpeed();
		trim = new SettingTrim();
		color = new SettingColor();
	}
	
	/**
	 * This method returns the already created instance. If one is not already created, it creates a unique instance.
	 */
	public static synchronized SettingController getInstance() {
		if (mInstance == null) {
			mInstance = new SettingController();
		}
		return mInstance;
	}
	
	public SettingControl getControl() {
		return control;
	}
	
	public SettingSpeed getSpeed() {
		return speed;
	}
	
	public SettingTrim getTrim() {
		return trim;
	}
	
	public SettingColor getColor() {
		return color;
	}
	
	/**
	 * Each key comes from a string resource and must match the key SavePreference uses. A missing
	 * key yields the default, which for control, speed and trim equals the matching init value.
	 */
	public void LoadPreference(Context context, SharedPreferences preferencePetrone) {
		////////////////////////////////////////////////////////////////
        // local preferences storage - get
        ////////////////////////////////////////////////////////////////
        control.flightControlMode   = preferencePetrone.getInt(context.getString(R.string.control_flight_control_mode), 1);
        control.flightControlMethod = preferencePetrone.getInt(context.getString(R.string.control_flight_control_method), 1);
        control.flightMode          = preferencePetrone.getInt(context.getString(R.string.control_flight_mode), 1);
        control.driveControlMode    = preferencePetrone.getInt(context.getString(R.string.control_drive_control_mode), 0);
        control.driveControlMethod  = preferencePetrone.getInt(context.getString(R.string.control_drive_control_method), 1);
        control.cameraMode          = preferencePetrone.getInt(context.getString(R.string.control_camera_mode), 2);

        speed.flightUpDown = preferencePetrone.getInt(context.getString(R.string.speed_flight_updown), 80);
        speed.flightFrontRear = preferencePetrone.getInt(context.getString(R.string.speed_flight_frontrear), 80);
        speed.flightLeftRight = preferencePetrone.getInt(context.getString(R.string.speed_flight_leftright), 80);
        speed.flightYaw = preferencePetrone.getInt(context.getString(R.string.speed_flight_yaw), 80);
        speed.driveFrontRear = preferencePetrone.getInt(context.getString(R.string.speed_drive_frontrear), 80);
        speed.driveLeftRight = preferencePetrone.getInt(context.getString(R.string.speed_drive_leftright), 80);

        // trim.flightTurn is stored under the trim_flight_turn key; it holds the value
        // updateFlightTrim receives as yaw.
        trim.flightUpDown = preferencePetrone.getInt(context.getString(R.string.trim_flight_updown), 50);
        trim.flightFrontRear = preferencePetrone.getInt(context.getString(R.string.trim_flight_frontrear), 50);
        trim.flightLeftRight = preferencePetrone.getInt(context.getString(R.string.trim_flight_leftright), 50);
        trim.flightTurn = preferencePetrone.getInt(context.getString(R.string.trim_flight_turn), 50);
        trim.driveLeftRight = preferencePetrone.getInt(context.getString(R.string.trim_drive_leftright), 50);

        // Colours are stored as ARGB ints and parsed back into channels. The defaults are opaque
        // red for flight and opaque blue for drive, so 0xFF0000FF gives blue 255 with red and
        // green 0. These differ from the colours SettingColor.init sets.
        color.flightEye.parse(preferencePetrone.getInt(context.getString(R.string.color_flight_eye), 0xFFFF0000));
        color.flightArm.parse(preferencePetrone.getInt(context.getString(R.string.color_flight_arm), 0xFFFF0000));
        color.driveEye.parse(preferencePetrone.getInt(context.getString(R.string.color_drive_eye), 0xFF0000FF));
        color.driveArm.parse(preferencePetrone.getInt(context.getString(R.string.color_drive_arm), 0xFF0000FF));
	}
	
	public void SavePreference(Context context, SharedPreferences preferencePetrone) {
		////////////////////////////////////////////////////////////////
        // local preferences storage - save
        ////////////////////////////////////////////////////////////////
        SharedPreferences.Editor itemEditor = preferencePetrone.edit();

        itemEditor.putInt(context.getString(R.string.control_flight_control_mode), control.flightControlMode);
        itemEditor.putInt(context.getString(R.string.control_flight_control_method), control.flightControlMethod);
        itemEditor.putInt(context.getString(R.string.control_flight_mode), control.flightMode);
        itemEditor.putInt(context.getString(R.string.control_drive_control_mode), control.driveControlMode);
        itemEditor.putInt(context.getString(R.string.control_drive_control_method), control.driveControlMethod);
        itemEditor.putInt(context.getString(R.string.control_camera_mode), control.cameraMode);

        itemEditor.putInt(context.getString(R.string.speed_flight_updown), speed.flightUpDown);
        itemEditor.putInt(context.getString(R.string.speed_flight_frontrear), speed.flightFrontRear);
        itemEditor.putInt(context.getString(R.string.speed_flight_leftright), speed.flightLeftRight);
        itemEditor.putInt(context.getString(R.string.speed_flight_yaw), speed.flightYaw);
        itemEditor.putInt(context.getString(R.string.speed_drive_frontrear), speed.driveFrontRear);
        itemEditor.putInt(context.getString(R.string.speed_drive_leftright), speed.driveLeftRight);

        itemEditor.putInt(context.getString(R.string.trim_flight_updown), trim.flightUpDown);
        itemEditor.putInt(context.getString(R.string.trim_flight_frontrear), trim.flightFrontRear);
        itemEditor.putInt(context.getString(R.string.trim_flight_leftright), trim.flightLeftRight);
        itemEditor.putInt(context.getString(R.string.trim_flight_turn), trim.flightTurn);
        itemEditor.putInt(context.getString(R.string.trim_drive_leftright), trim.driveLeftRight);

        // toInt adds alpha 0xFF, so a colour loaded from 0xFFFF0000 is written back as the same
        // int.
        itemEditor.putInt(context.getString(R.string.color_flight_eye), color.flightEye.toInt());
        itemEditor.putInt(context.getString(R.string.color_flight_arm), color.flightArm.toInt());
        itemEditor.putInt(context.getString(R.string.color_drive_eye), color.driveEye.toInt());
        itemEditor.putInt(context.getString(R.string.color_drive_arm), color.driveArm.toInt());

        // commit writes synchronously on the calling thread, and its boolean result is ignored
        // here.
        itemEditor.commit();
	}
	
	/**
	 * Listener updates change only the in-memory settings and store values without range checks.
	 * They are lost unless SavePreference runs afterwards.
	 */
	@Override
	public void updateFlightControlMode(int mode) {
		control.flightControlMode = mode;
	}

	@Override
	public void updateFlightControlMethod(int mode) {
		control.flightControlMethod = mode;
	}

	@Override
	public void updateFlightMode(int mode) {
		control.flightMode = mode;
	}

	@Override
	public void updateDriveControlMode(int mode) {
		control.driveControlMode = mode;
	}

	@Override
	public void updateDriveControlMethod(int mode) {
		control.driveControlMethod = mode;
	}

	@Override
	public void updateCameraControlMode(int mode) {
		control.cameraMode = mode;
	}

	/**
	 * Sets all four flight speeds together; the values go straight into SettingSpeed unchecked.
	 */
	@Override
	public void updateFlightSpeed(int updown, int frontRear, int leftRight,
			int yaw) {
		speed.flightUpDown = updown;
		speed.flightFrontRear = frontRear; 
		speed.flightLeftRight = leftRight;
		speed.flightYaw = yaw;
	}

	@Override
	public void updateDriveSpeed(int frontRear, int leftRight) {
		speed.driveFrontRear = frontRear; 
		speed.driveLeftRight = leftRight;
	}

	/**
	 * The yaw argument is stored in trim.flightTurn.
	 */
	@Override
	public void updateFlightTrim(int updown, int frontRear, int leftRight,
			int yaw) {
		trim.flightUpDown = updown;
		trim.flightFrontRear = frontRear;
		trim.flightLeftRight = leftRight;
		trim.flightTurn = yaw;
	}

	@Override
	public void updateDriveTrim(int leftRight) {
		trim.driveLeftRight = leftRight;
	}

	/**
	 * Colour updates take a packed int; parse keeps the RGB bytes and discards alpha.
	 */
	@Override
	public void updateFlightEye(int eye) {
		color.flightEye.parse(eye);
	}

	@Override
	public void updateFlightArm(int arm) {
		color.flightArm.parse(arm);
	}

	@Override
	public void updateDriveEye(int eye) {
		color.driveEye.parse(eye);
	}

	@Override
	public void updateDriveArm(int arm) {
		color.driveArm.parse(arm);
	}
}
