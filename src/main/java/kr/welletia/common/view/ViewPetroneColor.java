/*
 * Lets the user edit two arm colors, one for flight and one for drive, through one shared RGB
 * panel. A SettingColor is built from SettingController's color, and two buttons choose which
 * entry the panel edits. Each channel change writes into the chosen entry, marks it changed, tells
 * the setting listener and sends a live color over NetworkManager. onApply passes only the changed
 * entries to the color listener. setPetroneColorListener must be called before onApply has
 * anything to send.
 */
package kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kr.welletia.common.controller.SettingColor;
import kr.welletia.common.controller.SettingController;
import kr.welletia.petronefpv2.DroneSetting;
import kr.welletia.petronefpv2.NetworkManager;
import kr.welletia.petronefpv2.R;

public class ViewPetroneColor extends ViewPetroneSettingBase implements iRGBListener {
    protected iPetroneColorListener colorListener;

    /**
     * Working colors that every edit writes into; SettingController is only read here and not
     * written back.
     */
    private SettingColor color;
    private ViewPanelRGB rgbPanel;

    private boolean  isFlightEye = true;
    private boolean  isDriveEye = true;
    /**
     * Set by channel changes and onDefault, cleared by onApply, so each edited entry is passed on
     * once per apply.
     */
    private boolean  isChangedFlightArm = false;
    private boolean  isChangedDriveArm = false;

    public ViewPetroneColor(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneColor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.setting_color, this);
        // Must exist before initUI, which reads color.flightArm.
        color = new SettingColor(SettingController.getInstance().getColor());

        flight = findViewById(R.id.settingcl_button_flight);
        drive = findViewById(R.id.settingcl_button_drive);
        rgbPanel = findViewById(R.id.colorPanel);

        flight.setOnTouchListener(mButtonTouchListener);
        drive .setOnTouchListener(mButtonTouchListener);

        initUI();
    }
    /**
     * Rebuilds the working colors but keeps the changed flags, so a later onApply sends the
     * reloaded value for any entry still flagged.
     */
    public void onReloadUI() {
        color = new SettingColor(SettingController.getInstance().getColor());
        initUI();
    }
    /**
     * Always returns to the flight tab, whatever tab was open before a reload or reset.
     */
    public void initUI() {
        flight.setSelected(true);
        drive.setSelected(false);
        rgbPanel.setPanelTitle("Arm");
        rgbPanel.setRGB(color.flightArm.red, color.flightArm.green, color.flightArm.blue );
        rgbPanel.setRGBListener(this);
    }

    /**
     * Both flags are set even if the values were already at their defaults, so the next apply
     * sends both entries.
     */
    public void onDefault() {
        color.init();

        isChangedFlightArm = true;
        isChangedDriveArm  = true;

        if (settingListener != null)
            settingListener.changeSetting();

        initUI();
    }

    /**
     * Each flagged entry is handed over as the single int from toInt and its flag is cleared
     * first.
     */
    public void onApply() {
        if(isChangedFlightArm) {
            isChangedFlightArm = false;
            colorListener.updateFlightArm(color.flightArm.toInt());
        }
        if(isChangedDriveArm) {
            isChangedDriveArm = false;
            colorListener.updateDriveArm(color.driveArm.toInt());
        }
    }

    /**
     * The selected tab picks the entry: with drive selected, a red of 200 sets driveArm.red to 200
     * and flags the drive arm.
     */
    @Override
    public void onRedChange(int red) {
        if(!flight.isSelected()) {
            if (settingListener != null)
                settingListener.changeSetting();

            isChangedDriveArm = true;

            color.driveArm.red = red;
        }
        else {
            if (settingListener != null)
                settingListener.changeSetting();

            isChangedFlightArm = true;

            color.flightArm.red = red;

        }
        // The preview follows the drone's mode, not the open tab, so editing drive while in flight
        // mode resends the unchanged flight color.
        if(DroneSetting.getInstance().isFlightMode())
            NetworkManager.getInstance().sendColor(color.flightArm.red, color.flightArm.green, color.flightArm.blue );
        else
            NetworkManager.getInstance().sendColor(color.driveArm.red, color.driveArm.green, color.driveArm.blue);
    }

    /**
     * Same flow as onRedChange, for the green channel.
     */
    @Override
    public void onGreenChange(int green) {
        if(!flight.isSelected()) {
            if (settingListener != null)
                settingListener.changeSetting();

            isChangedDriveArm = true;

            color.driveArm.green = green;
        }
        else {
            if (settingListener != null)
                settingListener.changeSetting();

            isChangedFlightArm = true;

            color.flightArm.green = green;
        }
        if(DroneSetting.getInstance().isFlightMode())
            NetworkManager.getInstance().sendColor(color.flightArm.red, color.flightArm.green, color.flightArm.blue );
        else
            NetworkManager.getInstance().sendColor(color.driveArm.red, color.driveArm.green, color.driveArm.blue);
    }

    /**
     * Same flow as onRedChange, for the blue channel.
     */
    @Override
    public void onBlueChange(int blue) {
        if(!flight.isSelected()) {
            if (settingListener != null)
                settingListener.changeSetting();

            isChangedDriveArm = true;

            color.driveArm.blue = blue;
        }
        else {
            if (settingListener != null)
                settingListener.changeSetting();

            isChangedFlightArm = true;

            color.flightArm.blue = blue;
        }

        if(DroneSetting.getInstance().isFlightMode())
            NetworkManager.getInstance().sendColor(color.flightArm.red, color.flightArm.green, color.flightArm.blue );
        else
            NetworkManager.getInstance().sendColor(color.driveArm.red, color.driveArm.green, color.driveArm.blue);

    }

    /**
     * Shared by both tab buttons: shows a hover state while pressed and switches tabs on release.
     */
    private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View button, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                button.setHovered(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                button.setHovered(false);

                // only switch when the touch is released inside the button
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (button.getRight() - button.getLeft()) && event.getY() < (button.getBottom() - button.getTop())) {
                    // Loads the panel only when the tab changes, so tapping the open tab again
                    // keeps the panel's values as they are.
                    if (button == flight) {
                        if(!flight.isSelected()) {
                            flight.setSelected(true);
                            drive.setSelected(false);
                            rgbPanel.setPanelTitle("Arm");
                            rgbPanel.setRGB(color.flightArm.red, color.flightArm.green, color.flightArm.blue);
                        }

                    }
                    else if (button == drive) {
                        if(!drive.isSelected()) {
                            flight.setSelected(false);
                            drive.setSelected(true);
                            rgbPanel.setPanelTitle("Arm");
                            rgbPanel.setRGB(color.driveArm.red, color.driveArm.green, color.driveArm.blue);
                        }
                    }
                }
            }

            // Consuming every event keeps this listener receiving the ACTION_UP that follows
            // ACTION_DOWN.
            return true;
        }
    };

    /**
     * Required before onApply runs with any changed flag set, because onApply calls this listener
     * directly.
     */
    public void setPetroneColorListener(iPetroneColorListener listener)
    {
        colorListener = listener;
    }
}
