/*
 * Implements an on-screen lever. On touch it jumps so its centre sits under the finger, then
 * reports the finger's offset from that centre while dragging, and returns to rest on release. A
 * marker ImageView follows the finger through FrameLayout margins. Each gesture reaches the
 * listener as down, move and up calls. In flight mode with a ready status, touches go straight to
 * the ImageButton handling instead.
 */
package kr.welletia.petronefpv2;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

public class PetroneLever extends ImageButton {

    /**
     * Must be set before the first handled touch, because each case calls it without a null check.
     */
    protected OnLeverListener leverListener;
    /**
     * Both this view and the marker must sit in a FrameLayout, since their layout params are cast
     * to FrameLayout.LayoutParams.
     */
    protected ImageView touchPointView;

    private float dpi;

    public PetroneLever(Context context) {
        super(context);

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        Log.d("LEVER DPI", String.valueOf(metrics.densityDpi) + " / 160");
        dpi = metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    public PetroneLever(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        Log.d("LEVER DPI", String.valueOf(metrics.densityDpi) + " / 160");
        dpi = metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    private int leftX = 0;
    private int leftY = 0;
    private int rightX = 0;
    private int rightY = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(DroneSetting.getInstance().isFlightMode() && DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusReady)
        {
            return super.onTouchEvent( event );
        }
        else
        {
            int action = event.getAction();

            switch(action)
            {
                case MotionEvent.ACTION_DOWN:

                    // Coordinates are relative to the view, and only the right and bottom edges
                    // are checked, so negative coordinates still pass.
                    if(event.getX() < (this.getRight() - this.getLeft()) && event.getY() < (this.getBottom() - this.getTop()))
                    {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();

                        float viewsizeX = this.getRight() - this.getLeft();
                        float viewsizeY = this.getBottom() - this.getTop();

                        // Offset from the view's centre: a 200-pixel-wide view touched at x = 150
                        // gives centX = 150 - 100 = 50, and the margin shifts the lever 50 pixels
                        // right.
                        float centX = event.getX() - (viewsizeX / 2);
                        float centY = event.getY() - (viewsizeY / 2);

                        params.setMargins((int) (centX), (int) (centY), 0, 0);
                        this.setLayoutParams(params);

                        FrameLayout.LayoutParams paramsTouchPoint = (FrameLayout.LayoutParams)touchPointView.getLayoutParams();
                        paramsTouchPoint.setMargins((int)centX, (int)centY, 0, 0);
                        touchPointView.setLayoutParams(paramsTouchPoint);

                        leverListener.onButtonDown(this);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if( event.getX() < (getRight() - getLeft())  && event.getY() < (getBottom() - getTop()) )
                    {
                        float viewsizeX = this.getRight() - this.getLeft();
                        float viewsizeY = this.getBottom() - this.getTop();

                        // The lever has already moved on the down event, so this offset is
                        // measured from its new centre.
                        float centX = event.getX() - (viewsizeX / 2);
                        float centY = event.getY() - (viewsizeY / 2);

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();

                        FrameLayout.LayoutParams paramsTouchPoint = (FrameLayout.LayoutParams)touchPointView.getLayoutParams();
                        // Adding the lever's own margins places the marker under the finger in the
                        // parent's coordinates.
                        paramsTouchPoint.setMargins((int)centX + params.leftMargin, (int)centY + params.topMargin, 0, 0);
                        touchPointView.setLayoutParams(paramsTouchPoint);

                        leverListener.onButtonMove(this, (int)centX, (int)centY);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Release returns both views to zero margins, wherever the finger is.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    this.setLayoutParams(params);

                    FrameLayout.LayoutParams paramsTouchPoint = (FrameLayout.LayoutParams)touchPointView.getLayoutParams();
                    paramsTouchPoint.setMargins(0, 0, 0, 0);
                    touchPointView.setLayoutParams(paramsTouchPoint);

                    leverListener.onButtonUp(this);
                    break;
            }
            // Every action, handled or not, also goes to the base button afterwards.
            return super.onTouchEvent( event );
        }
    }

    public void setOnButtonActionListener( OnLeverListener listener )
    {
        leverListener = listener;
    }

    public void setOnTouchPoint(ImageView touchPoint)
    {
        this.touchPointView = touchPoint;
    }
}
