package kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Seek bar for a trim value 0..100, 50 being the centre.
 */
public class SeekbarTrim extends SeekbarSetting {

	public SeekbarTrim(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgressValue(int value) {
		setProgress(value);
	}
}
