package kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Seek bar for a setting value 0..100. Only changes made by the user reach the OnSeekListener;
 * setProgress from the code does not.
 */
public class SeekbarSetting extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	/** seek change listener */
	public interface OnSeekListener {
		boolean onSeekChange(View seek, int progress);
	}

	private OnSeekListener mOnSeekListener;

	public SeekbarSetting(Context context) {
		super(context);
		setOnSeekBarChangeListener(this);
	}

	public SeekbarSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnSeekBarChangeListener(this);
	}

	public void setOnSeekListener(OnSeekListener listener) {
		mOnSeekListener = listener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && mOnSeekListener != null) {
			mOnSeekListener.onSeekChange(this, progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
