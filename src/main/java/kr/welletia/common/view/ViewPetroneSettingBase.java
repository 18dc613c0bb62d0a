package kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Base view for the setting panels.
 */
public class ViewPetroneSettingBase extends FrameLayout {

	// ----------------------------------------------------------------------
	// Protected - View
	// ----------------------------------------------------------------------
	/** button */
	protected Button flight, drive;

	// ----------------------------------------------------------------------
	// Protected - Listener
	// ----------------------------------------------------------------------
	/** setting listener */
	protected iPetroneSettingListener settingListener;

	// ----------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------
	/**
	 * constructor
	 * 
	 * @param context
	 *            context
	 */
	public ViewPetroneSettingBase(Context context) {
		// No layout is inflated here. ViewPetroneSpeed inflates its own layout and assigns flight
		// and drive.
		super(context);
	}

	/**
	 * constructor
	 * 
	 * @param context
	 *            context
	 * @param attrs
	 *            attribute set
	 */
	public ViewPetroneSettingBase(Context context, AttributeSet attrs) {
		super(context, attrs);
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
	public ViewPetroneSettingBase(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	// ----------------------------------------------------------------------
	// Public - Methods
	// ----------------------------------------------------------------------
	/**
	 * set setting listener
	 * 
	 * @param listener
	 *            setting listener
	 */
	public void setPetroneSettingListener(final iPetroneSettingListener
			listener) {
		// Panels call changeSetting after each edit. While this is null, edits are not reported,
		// and the calls in ViewPetroneSpeed check for null first.
		settingListener = listener;
	}

	/**
	 * reset the panel's working values to the defaults
	 */
	public void onDefault() {
	}

	/**
	 * hand the panel's changed values to its listener
	 */
	public void onApply() {
	}
}
