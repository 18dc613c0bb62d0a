/*
 * Hosts the setting screen: four tab buttons switch which of four panels (control, speed, trim,
 * color) is visible, and three action buttons act on all panels at once. Each panel reports an
 * edit through changeSetting, which turns the apply button back on. Apply makes every panel hand
 * its changed values to SettingController, calls the apply listener and hides this view. Cancel
 * resends the arm color held by SettingController for the current flight or drive mode and hides
 * the view without pushing any panel's edits. initView must fill the button and panel fields
 * before any touch arrives, since both touch listeners read them.
 */
package kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import kr.welletia.common.controller.SettingColor;
import kr.welletia.common.controller.SettingController;
import kr.welletia.petronefpv2.DroneSetting;
import kr.welletia.petronefpv2.NetworkManager;
import kr.welletia.petronefpv2.R;

public class ViewPetroneSetting extends FrameLayout implements iPetroneSettingListener {

	// ----------------------------------------------------------------------
	// Private - Variables
	// ----------------------------------------------------------------------
	/** apply listener */
	private OnApplyListener mOnApplyListener;

	// ----------------------------------------------------------------------
	// Protected - View
	// ----------------------------------------------------------------------
	/** tab button */
	Button buttonControl, buttonSpeed, buttonTrim, buttonColor;
	/** setting button */
	Button buttonDefault, buttonApply, buttonCancel;
	/** setting view */
	ViewPetroneControl viewControl;
	ViewPetroneTrim viewTrim;
	ViewPetroneSpeed viewSpeed;
	ViewPetroneColor viewColor;

	// ----------------------------------------------------------------------
	// Private - Listener
	// ----------------------------------------------------------------------
	/** on tab button touch listener */
	private View.OnTouchListener mTabTouchListener = new View.OnTouchListener() {
		// The four tab buttons are handled here rather than through click listeners. Returning
		// true for every event, ACTION_DOWN included, keeps the gesture with this listener, so the
		// ACTION_UP that does the switching is delivered.
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setHovered(true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setHovered(false);
				// A release outside the button, past any of its edges, counts as a cancelled
				// tap. Event coordinates are relative to the button, so its width and height are
				// the limits.
				if (event.getX() < 0 || event.getY() < 0 || event.getX() >= view.getRight() - view.getLeft() || event
						.getY() >= view.getBottom() - view.getTop()) {
					return true;
				}
				// Each branch leaves only the touched tab selected and shows only its panel. The
				// isSelected guard makes a tap on the current tab do nothing. Hidden panels are
				// INVISIBLE rather than GONE, so they keep their place in the layout.
				if (view == buttonControl) {
					if (!buttonControl.isSelected()) {
						buttonControl.setSelected(true);
						buttonSpeed.setSelected(false);
						buttonTrim.setSelected(false);
						buttonColor.setSelected(false);

						viewControl.setVisibility(View.VISIBLE);
						viewSpeed.setVisibility(View.INVISIBLE);
						viewTrim.setVisibility(View.INVISIBLE);
						viewColor.setVisibility(View.INVISIBLE);
					}
				} else if (view == buttonSpeed) {
					if (!buttonSpeed.isSelected()) {
						buttonControl.setSelected(false);
						buttonSpeed.setSelected(true);
						buttonTrim.setSelected(false);
						buttonColor.setSelected(false);

						viewControl.setVisibility(View.INVISIBLE);
						viewSpeed.setVisibility(View.VISIBLE);
						viewTrim.setVisibility(View.INVISIBLE);
						viewColor.setVisibility(View.INVISIBLE);
					}
				} else if (view == buttonTrim) {
					if (!buttonTrim.isSelected()) {
						buttonControl.setSelected(false);
						buttonSpeed.setSelected(false);
						buttonTrim.setSelected(true);
						buttonColor.setSelected(false);

						viewControl.setVisibility(View.INVISIBLE);
						viewSpeed.setVisibility(View.INVISIBLE);
						viewTrim.setVisibility(View.VISIBLE);
						viewColor.setVisibility(View.INVISIBLE);
					}
				} else if (view == buttonColor) {
					if (!buttonColor.isSelected()) {
						buttonControl.setSelected(false);
						buttonSpeed.setSelected(false);
						buttonTrim.setSelected(false);
						buttonColor.setSelected(true);

						viewControl.setVisibility(View.INVISIBLE);
						viewSpeed.setVisibility(View.INVISIBLE);
						viewTrim.setVisibility(View.INVISIBLE);
						viewColor.setVisibility(View.VISIBLE);
					}
				}
			}

			return true;
		}
	};

	/** on setting button touch listener */
	private View.OnTouchListener mSettingTouchListener = new View.OnTouchListener() {
		// Applies the same press highlight and the same out-of-bounds release check as the tab
		// listener, here for the default, apply and cancel buttons.
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setHovered(true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setHovered(false);
				if (event.getX() < 0 || event.getY() < 0 || event.getX() >= view.getRight() - view.getLeft() || event
						.getY() >= view.getBottom() - view.getTop()) {
					return true;
				}
				// Default only calls each panel's onDefault and leaves the screen open. The base
				// class onDefault is empty, so each panel decides what a reset means; the speed
				// panel resets its working values and reports a change.
				if (view == buttonDefault) {
					// default
					viewControl.onDefault();
					viewSpeed.onDefault();
					viewTrim.onDefault();
					viewColor.onDefault();
				} else if (view == buttonApply) {
					// apply
					buttonApply.setEnabled(false);

					// The apply button was disabled just above, and only changeSetting turns it
					// back on. A disabled view does not pass touches to its OnTouchListener, so
					// apply stays unusable until a panel reports a new edit. Each onApply hands
					// that panel's changed values to the listener set in initView.
					viewControl.onApply();
					viewSpeed.onApply();
					viewTrim.onApply();
					viewColor.onApply();

					// fire on apply event
					if (mOnApplyListener != null) {
						// The apply listener runs after the panels have pushed their changed values
						// to their own listeners, so it saves and sends the edited values.
						mOnApplyListener.onApply();
					}
					// The screen hides itself after apply. Nothing here reloads the panels, so
					// they keep the values just applied.
					setVisibility(View.INVISIBLE);
				} else if (view == buttonCancel) {
					// cancel
					SettingColor color = SettingController.getInstance()
							.getColor();

					// Cancel pushes no panel values. It reads the arm color stored in
					// SettingController, uses flightArm in flight mode and driveArm otherwise, and
					// sends it through NetworkManager.
					if (DroneSetting.getInstance().isFlightMode()) {
						NetworkManager.getInstance()
								.sendColor(color.flightArm.red, color
												.flightArm.green,
										color.flightArm.blue);
					} else {
						NetworkManager.getInstance()
								.sendColor(color.driveArm.red, color
												.driveArm.green,
										color.driveArm.blue);
					}

					setVisibility(View.INVISIBLE);
				}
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
	public ViewPetroneSetting(Context context) {
		super(context);

		// Every constructor ends in initView, so the view is wired the same way whether it is
		// built in code or inflated from XML.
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
	public ViewPetroneSetting(Context context, AttributeSet attrs) {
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
	public ViewPetroneSetting(Context context, AttributeSet attrs,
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
		// The layout must be inflated into this view first, because every findViewById below looks
		// up its children.
		inflate(getContext(), R.layout.setting_main, this);

		// tab button
		buttonControl = findViewById(R.id.setting_button_control);
		buttonSpeed = findViewById(R.id.setting_button_speed);
		buttonTrim = findViewById(R.id.setting_button_trim);
		buttonColor = findViewById(R.id.setting_button_color);

		// setting button
		buttonDefault = findViewById(R.id.setting_button_default);
		buttonApply = findViewById(R.id.setting_button_apply);
		buttonCancel = findViewById(R.id.setting_button_cancel);

		// tab button
		buttonControl.setOnTouchListener(mTabTouchListener);
		buttonSpeed.setOnTouchListener(mTabTouchListener);
		buttonTrim.setOnTouchListener(mTabTouchListener);
		buttonColor.setOnTouchListener(mTabTouchListener);

		// setting button
		buttonDefault.setOnTouchListener(mSettingTouchListener);
		buttonApply.setOnTouchListener(mSettingTouchListener);
		buttonCancel.setOnTouchListener(mSettingTouchListener);

		// setting view
		viewControl = findViewById(
				R.id.viewPetroneControl);
		viewSpeed = findViewById(R.id.viewPetroneSpeed);
		viewTrim = findViewById(R.id.viewPetroneTrim);
		viewColor = findViewById(R.id.viewPetroneColor);

		// setting listener
		viewControl.setPetroneSettingListener(this);
		viewSpeed.setPetroneSettingListener(this);
		viewTrim.setPetroneSettingListener(this);
		viewColor.setPetroneSettingListener(this);

		// setting listener
		viewControl.setPetroneControlListener(
				SettingController.getInstance());
		viewSpeed.setPetroneSpeedListener(SettingController.getInstance());
		viewTrim.setPetroneTrimListener(SettingController.getInstance());
		viewColor.setPetroneColorListener(SettingController.getInstance());

		// The control tab starts selected with its panel shown; the starting visibility of the
		// other three panels comes from the layout.
		buttonControl.setSelected(true);
		viewControl.setVisibility(View.VISIBLE);
	}

	// ----------------------------------------------------------------------
	// Public - Methods
	// ----------------------------------------------------------------------
	/**
	 * update UI
	 */
	public void onReloadUI() {
		// Reloads all four panels. The speed panel rebuilds its working values from
		// SettingController, which drops edits that were not applied.
		viewControl.onReloadUI();
		viewSpeed.onReloadUI();
		viewTrim.onReloadUI();
		viewColor.onReloadUI();
	}

	/**
	 * set on apply listener
	 *
	 * @param listener
	 *            on apply listener
	 */
	public void setOnApplyListener(final OnApplyListener listener) {
		// Only one listener is kept: a later call replaces it, and null turns off the apply
		// callback, which the null check in the apply branch allows.
		mOnApplyListener = listener;
	}

	/**
	 * on change setting
	 */
	@Override
	public void changeSetting() {
		// The speed panel calls this on every seekbar change and from onDefault. It re-enables the
		// apply button that the apply branch disabled.
		buttonApply.setEnabled(true);
	}

	// ------------------------------------------
	// OnApplyListener
	// ------------------------------------------
	public interface OnApplyListener {
		/**
		 * on apply
		 */
		boolean onApply();
	}
}
