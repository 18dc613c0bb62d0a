/*
 * Builds a vertical panel: a white title over three SeekbarSetting bars with a maximum of 255,
 * tinted red, green and blue. The panel is the seek listener of all three bars and forwards a
 * user's move to the iRGBListener method for that bar.
 */
package kr.welletia.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title over red, green and blue bars 0..255. The user's changes reach the iRGBListener.
 */
public class ViewPanelRGB extends LinearLayout implements SeekbarSetting.OnSeekListener {
	private final TextView title;
	private final SeekbarSetting red, green, blue;
	private iRGBListener rgbListener;

	public ViewPanelRGB(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		title = new TextView(context);
		title.setTextColor(0xFFFFFFFF);
		addView(title);
		red = addBar(context, 0xFFFF0000);
		green = addBar(context, 0xFF00FF00);
		// Children are added in the order title, red, green, blue, so they sit at indices 0 to 3.
		blue = addBar(context, 0xFF0000FF);
	}

	private SeekbarSetting addBar(Context context, int color) {
		SeekbarSetting bar = new SeekbarSetting(context);
		bar.setMax(255);
		bar.setProgressTintList(ColorStateList.valueOf(color));
		bar.setOnSeekListener(this);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return bar;
	}

	public void setPanelTitle(String text) {
		title.setText(text);
	}

	public void setRGB(int r, int g, int b) {
		// These go through setProgress, which SeekbarSetting passes on only when the user made the
		// change, so setting values here does not call the listener back.
		red.setProgress(r);
		green.setProgress(g);
		blue.setProgress(b);
	}

	public void setRGBListener(iRGBListener listener) {
		rgbListener = listener;
	}

	@Override
	public boolean onSeekChange(View seek, int progress) {
		if (rgbListener == null) {
			return false;
		}
		// Bars are told apart by identity, and anything that is not red or green is taken as blue.
		// The method returns false only when no listener is set.
		if (seek == red) {
			rgbListener.onRedChange(progress);
		} else if (seek == green) {
			rgbListener.onGreenChange(progress);
		} else {
			rgbListener.onBlueChange(progress);
		}
		return true;
	}
}
