/*
 * Builds a settings panel with three tabs (flight, drive and camera) whose buttons edit a working
 * SettingControl built from SettingController's current values. The touch listeners act only on a
 * release inside a button. They mark the chosen option as selected, store its index in the working
 * settings and notify settingListener. onReloadUI and onDefault refresh the working values and
 * repaint the selection through initUI. onApply writes every value back to SettingController and,
 * once a camera option has been picked, sends a resolution command to the drone over HTTP through
 * the HttpUtil background task.
 */
package kr.welletia.common.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.welletia.common.controller.SettingControl;
import kr.welletia.common.controller.SettingController;
import kr.welletia.petronefpv2.NetworkManager;
import kr.welletia.petronefpv2.PetroneSocket;
import kr.welletia.petronefpv2.R;

public class ViewPetroneControl extends ViewPetroneSettingBase {
    // settings
    private SettingControl control;

    // components
    protected iPetroneControlListener controlListener;

    private Button camera;

    /**
     * Panels shown one at a time: the tab listener keeps exactly one VISIBLE and the other two
     * INVISIBLE, so hidden panels still keep their layout space.
     */
    private FrameLayout controlFlight;
    private FrameLayout controlDrive;
    private FrameLayout controlCamera;

    /**
     * Option buttons whose selected state mirrors the index fields of control: index 0 maps to the
     * ...1 button and 1 to the ...2 button; initUI and the listeners keep one button per group
     * selected.
     */
    private Button flightControlMode1;
    private Button flightControlMode2;
    private Button flightControlMethod1;
    private Button flightControlMethod2;
    private Button flightMode1;
    private Button driveControlMode1;
    private Button driveControlMode2;
    private Button driveControlMode3;
    private Button driveControlMethod1;
    private Button driveControlMethod2;
    /**
     * Camera indices 0, 1 and 2 map to these three buttons in order, and onApply maps the same
     * indices to 1280x720, 720x480 and 480x320.
     */
    private Button cameraHigh;
    private Button cameraMedium;
    private Button cameraLow;

    /**
     * Set by the listeners when the user picks a different option; cameraChange decides in onApply
     * whether the HTTP resolution command is sent, and onApply does not clear it, so every later
     * apply sends the command again.
     */
    boolean cameraChange = false;
    boolean modeChange = false;
    boolean methodChange = false;

    /**
     * Each constructor matches one of the standard View constructors used from code or XML
     * inflation, then builds the panel through initView.
     */
    public ViewPetroneControl(Context context) {
        super(context);

        initView();
    }

    public ViewPetroneControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ViewPetroneControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    private void initView() {
        // Inflates the layout into this view itself, so the findViewById calls below search this
        // panel's children; they must run after this call or they return null.
        inflate(getContext(), R.layout.setting_control, this);

        // get current control setting
        control = new SettingControl(SettingController.getInstance().getControl());

        // buttons
        flight = findViewById(R.id.settingc_button_flight);
        drive = findViewById(R.id.settingc_button_drive);
        camera = findViewById(R.id.settingc_button_camera);

        // All three tabs share one listener, which tells them apart by comparing the touched view
        // with these fields.
        flight.setOnTouchListener(mTabTouchListener);
        drive.setOnTouchListener(mTabTouchListener);
        camera.setOnTouchListener(mTabTouchListener);

        // frame layouts
        controlFlight = findViewById(R.id.controlPanelFlight);
        controlDrive = findViewById(R.id.controlPanelDrive);
        controlCamera = findViewById(R.id.controlPanelCamera);

        // The flight panel is shown first; the flight tab is marked selected further down to
        // match, so the two stay in step.
        controlFlight.setVisibility(VISIBLE);
        controlDrive.setVisibility(INVISIBLE);
        controlCamera.setVisibility(INVISIBLE);

        // flight control
        flightControlMode1 = findViewById(R.id.settingc_button_flight_mode1);
        flightControlMode2 = findViewById(R.id.settingc_button_flight_mode2);
        flightControlMethod1 = findViewById(R.id.settingc_button_flight_motion);
        flightControlMethod2 = findViewById(R.id.settingc_button_flight_joypad);
        flightMode1 = findViewById(R.id.settingc_button_flight_absolute);

        flightControlMode1.setOnTouchListener(mFlightTouchListener);
        flightControlMode2.setOnTouchListener(mFlightTouchListener);
        flightControlMethod1.setOnTouchListener(mFlightTouchListener);
        flightControlMethod2.setOnTouchListener(mFlightTouchListener);
        flightMode1.setOnTouchListener(mFlightTouchListener);

        // drive control
        driveControlMode1 = findViewById(R.id.settingc_button_drive_mode1);
        driveControlMode2 = findViewById(R.id.settingc_button_drive_mode2);
        driveControlMode3 = findViewById(R.id.settingc_button_drive_mode3);
        driveControlMethod1 = findViewById(R.id.settingc_button_drive_motion);
        driveControlMethod2 = findViewById(R.id.settingc_button_drive_joypad);

        driveControlMode1.setOnTouchListener(mDriveTouchListener);
        driveControlMode2.setOnTouchListener(mDriveTouchListener);
        driveControlMode3.setOnTouchListener(mDriveTouchListener);
        driveControlMethod1.setOnTouchListener(mDriveTouchListener);
        driveControlMethod2.setOnTouchListener(mDriveTouchListener);

        // camera control
        cameraHigh = findViewById(R.id.settingc_button_camera_hd);
        cameraMedium = findViewById(R.id.settingc_button_camera_sd);
        cameraLow = findViewById(R.id.settingc_button_camera_vga);

        cameraHigh.setOnTouchListener(mCameraTouchListener);
        cameraMedium.setOnTouchListener(mCameraTouchListener);
        cameraLow.setOnTouchListener(mCameraTouchListener);

        // Selecting the flight tab here makes the tab listener ignore taps on it until another tab
        // has been chosen.
        flight.setSelected(true);
        controlFlight.setVisibility(VISIBLE);

        // update UI
        initUI();
    }

    /**
     * Discards the working copy, including edits not yet applied, rebuilds it from the stored
     * settings and repaints the buttons.
     */
    public void onReloadUI() {
        // get current control setting
        control = new SettingControl(SettingController.getInstance().getControl());

        initUI();
    }

    /**
     * Repaints the selection from control; each switch covers only its listed indices, so an index
     * outside them (for example flightControlMode 2) leaves that group's buttons as they were.
     */
    private void initUI() {
        // flight
        control.flightMode = 0;
        flightMode1.setSelected(true);

        switch (control.flightControlMode) {
            case 0:	flightControlMode1.setSelected(true);	flightControlMode2.setSelected(false);	break;
            case 1:	flightControlMode1.setSelected(false);	flightControlMode2.setSelected(true);	break;
        }

        switch (control.flightControlMethod) {
            case 0:	flightControlMethod1.setSelected(true);	flightControlMethod2.setSelected(false);	break;
            case 1:	flightControlMethod1.setSelected(false);	flightControlMethod2.setSelected(true);	break;
        }

        // drive
        switch (control.driveControlMode) {
            case 0:	driveControlMode1.setSelected(true);	driveControlMode2.setSelected(false);	driveControlMode3.setSelected(false);	break;
            case 1:	driveControlMode1.setSelected(false);	driveControlMode2.setSelected(true);		driveControlMode3.setSelected(false);	break;
            case 2:	driveControlMode1.setSelected(false);	driveControlMode2.setSelected(false);	driveControlMode3.setSelected(true);		break;
        }

        switch (control.driveControlMethod) {
            case 0:	driveControlMethod1.setSelected(true);	driveControlMethod2.setSelected(false);	break;
            case 1:	driveControlMethod1.setSelected(false);	driveControlMethod2.setSelected(true);	break;
        }

        // camera
        switch (control.cameraMode) {
            case 0:	cameraHigh.setSelected(true);	cameraMedium.setSelected(false);	cameraLow.setSelected(false);	break;
            case 1:	cameraHigh.setSelected(false);	cameraMedium.setSelected(true);	cameraLow.setSelected(false);	break;
            case 2:	cameraHigh.setSelected(false);	cameraMedium.setSelected(false);	cameraLow.setSelected(true);	break;
        }

    }

    /**
     * Resets the working copy through init, tells settingListener that something changed, then
     * repaints; the stored settings stay as they are until onApply.
     */
    public void onDefault() {
        // set default value
        control.init();

        // callback
        if (settingListener != null) {
            settingListener.changeSetting();
        }

        // update UI
        initUI();
    }

    /**
     * Calls sendDroneAxis(false) first, then writes each working value to SettingController; the
     * camera HTTP request comes last and only after a camera button has been changed.
     */
    public void onApply() {
        // apply
        NetworkManager.getInstance().sendDroneAxis(false);

        // Each update receives the value the user currently sees selected, since the listeners and
        // initUI keep control and the buttons in step.
        SettingController.getInstance().updateFlightControlMode(control.flightControlMode);
        SettingController.getInstance().updateFlightControlMethod(control.flightControlMethod);
        SettingController.getInstance().updateFlightMode(control.flightMode);
        SettingController.getInstance().updateDriveControlMode(control.driveControlMode);
        SettingController.getInstance().updateDriveControlMethod(control.driveControlMethod);
        SettingController.getInstance().updateCameraControlMode(control.cameraMode);

        // http
        if( cameraChange )
        {
            // The request runs on an AsyncTask worker thread, so connection and read errors are
            // caught and printed inside doInBackground; this catch sees only exceptions raised
            // while creating or starting the task.
            try
            {
                if(control.cameraMode == 0) {
                    new HttpUtil().execute("http://" + PetroneSocket.DRONE_ADDRESS + "/server.command?command=set_resol&width=1280&height=720&type=jpeg&pipe=0");
                }
                else if(control.cameraMode == 1) {
                    new HttpUtil().execute("http://" + PetroneSocket.DRONE_ADDRESS + "/server.command?command=set_resol&width=720&height=480&type=jpeg&pipe=0");
                }
                else {
                    new HttpUtil().execute("http://" + PetroneSocket.DRONE_ADDRESS + "/server.command?command=set_resol&width=480&height=320&type=jpeg&pipe=0");
                }
            }
            catch (Exception ex) {
                Log.v("PETRONE", "Resolution setting command!!! " + control.cameraMode + " > " + ex.toString());
            }
        }
    }

    /**
     * Stores the listener as given, replacing any earlier one.
     */
    public void setPetroneControlListener(iPetroneControlListener listener) {
        controlListener = listener;
    }

    /**
     * http
     */

    public class HttpUtil extends AsyncTask<String, Void, Void> {
        /**
         * HttpUtil sends one GET, the default method of HttpURLConnection, to params[0] on a
         * background thread and logs the response body; it hands nothing back to the caller.
         */
        @Override
        public Void doInBackground(String... params) {
            // Declared outside the try so the finally block can close and disconnect whatever was
            // actually opened.
            HttpURLConnection conn = null;
            BufferedReader br = null;
            try {
                // Only the first argument is used; calling execute with no arguments would raise
                // ArrayIndexOutOfBoundsException, which the catch below prints.
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();

                // getInputStream performs the request; an error HTTP status makes it throw, so in
                // that case no body is logged and control goes to the catch.
                InputStream is = conn.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));
                StringBuffer response = new StringBuffer();
                String line;
                // Lines are joined with a carriage return because readLine strips the original
                // line endings; for example a body "OK\n" is logged as "OK\r".
                while ((line = br.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                Log.v("PETRONE", "HTTPUtil >> " + response);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The reader is closed and the connection dropped on failure too.
                try {
                    if (br != null) br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) conn.disconnect();
            }
            // The Void result carries nothing, and no onPostExecute is defined, so the UI is not
            // told when the request ends.
            return null;
        }
    }

    /**
     * Touch listeners
     */
    private View.OnTouchListener mTabTouchListener = new View.OnTouchListener() {
        // Hover shows the pressed state between down and up; the tab switch happens only on up and
        // only when the tab is not already selected, so tapping the open tab again does nothing.
        public boolean onTouch(View v, MotionEvent event) {
            // callback
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setHovered(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setHovered(false);

                // Event coordinates are relative to the view, so this accepts a release inside its
                // width and height, e.g. for a 200 px wide button a release at x = 250 or x = -5 is
                // ignored.
                if(event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())){
                    // Comparing by reference works because each field holds the exact view this
                    // listener was attached to in initView.
                    if (v == flight) {
                        if (!flight.isSelected()) {
                            flight.setSelected(true);
                            drive.setSelected(false);
                            camera.setSelected(false);

                            controlFlight.setVisibility(VISIBLE);
                            controlDrive.setVisibility(INVISIBLE);
                            controlCamera.setVisibility(INVISIBLE);
                        }
                    } else if (v == drive) {
                        if (!drive.isSelected()) {
                            flight.setSelected(false);
                            drive.setSelected(true);
                            camera.setSelected(false);

                            controlFlight.setVisibility(INVISIBLE);
                            controlDrive.setVisibility(VISIBLE);
                            controlCamera.setVisibility(INVISIBLE);
                        }
                    } else if (v == camera) {
                        if (!camera.isSelected()) {
                            flight.setSelected(false);
                            drive.setSelected(false);
                            camera.setSelected(true);

                            controlFlight.setVisibility(INVISIBLE);
                            controlDrive.setVisibility(INVISIBLE);
                            controlCamera.setVisibility(VISIBLE);
                        }
                    }
                }
            }

            // Returning true consumes every event, moves included, so the button gets no default
            // click or press handling and its ACTION_UP always arrives here.
            return true;
        }
    };

    private View.OnTouchListener mFlightTouchListener = new View.OnTouchListener() {
        // Uses the same release-inside test as the tabs; releasing on an unselected option stores
        // its index in control, notifies settingListener and moves the selection, while releasing
        // on the already selected option is ignored, so settingListener hears only of real
        // changes.
        public boolean onTouch(View v, MotionEvent event) {
            // callback
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setHovered(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setHovered(false);

                if(event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())){
                    if (v == flightControlMode1) {
                        if (!flightControlMode1.isSelected()) {
                            control.flightControlMode = 0;
                            if (settingListener != null) settingListener.changeSetting();
                            flightControlMode1.setSelected( true );
                            flightControlMode2.setSelected( false );
                            modeChange = true;
                        }
                    } else if (v == flightControlMode2) {
                        if (!flightControlMode2.isSelected()) {
                            control.flightControlMode = 1;
                            if (settingListener != null) settingListener.changeSetting();
                            flightControlMode1.setSelected( false );
                            flightControlMode2.setSelected( true );
                            modeChange = true;
                        }
                    } else if (v == flightControlMethod1) {
                        if (!flightControlMethod1.isSelected()) {
                            if (settingListener != null) settingListener.changeSetting();
                            control.flightControlMethod = 0;
                            flightControlMethod1.setSelected( true );
                            flightControlMethod2.setSelected( false );
                            methodChange = true;
                        }
                    } else if (v == flightControlMethod2) {
                        if (!flightControlMethod2.isSelected()) {
                            if (settingListener != null) settingListener.changeSetting();
                            control.flightControlMethod = 1;
                            flightControlMethod1.setSelected( false );
                            flightControlMethod2.setSelected( true );
                            methodChange = true;
                        }
                    } else if (v == flightMode1) {
                        // flightMode1 is the only flight mode button and has no partner to
                        // deselect; since initUI always selects it, this branch runs only if its
                        // selection has been cleared somewhere else.
                        if (!flightMode1.isSelected()) {
                            if (settingListener != null) settingListener.changeSetting();
                            control.flightMode = 0;
                            flightMode1.setSelected(true);
                            methodChange = true;
                        }
                    }
                }
            }

            // Consumes the whole gesture, as the tab listener does, so these buttons have no
            // default click handling.
            return true;
        }
    };

    private View.OnTouchListener mDriveTouchListener = new View.OnTouchListener() {
        // Drive mode has three options, so each mode branch clears the other two; for example
        // tapping driveControlMode3 sets driveControlMode to 2 and deselects modes 1 and 2.
        public boolean onTouch(View v, MotionEvent event) {
            // callback
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setHovered(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setHovered(false);

                if(event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())){
                    if (v == driveControlMode1) {
                        if (!driveControlMode1.isSelected()) {
                            if (settingListener != null) settingListener.changeSetting();
                            control.driveControlMode = 0;
                            driveControlMode1.setSelected( true );
                            driveControlMode2.setSelected( false );
                            driveControlMode3.setSelected( false );
                            modeChange = true;
                        }
                    } else if (v == driveControlMode2) {
                        if (!driveControlMode2.isSelected()) {
                            if (settingListener != null) settingListener.changeSetting();
                            control.driveControlMode = 1;
                            driveControlMode1.setSelected( false );
                            driveControlMode2.setSelected( true );
                            driveControlMode3.setSelected( false );
                            modeChange = true;
                        }
                    } else if (v == driveControlMode3) {
                        if (!driveControlMode3.isSelected()) {
                            if (settingListener != null) settingListener.changeSetting();
                            control.driveControlMode = 2;
                            driveControlMode1.setSelected( false );
                            driveControlMode2.setSelected( false );
                            driveControlMode3.setSelected( true );
                            modeChange = true;
                        }
                    } else if (v == driveControlMethod1) {
                        if (!driveControlMethod1.isSelected()) {
                            if (settingListener != null) settingListener.changeSetting();
                            control.driveControlMethod = 0;
                            driveControlMethod1.setSelected( true );
                            driveControlMethod2.setSelected( false );
                            methodChange = true;
                        }
                    } else if (v == driveControlMethod2) {
                        if (!driveControlMethod2.isSelected()) {
                            if (settingListener != null) settingListener.changeSetting();
                            control.driveControlMethod = 1;
                            driveControlMethod1.setSelected( false );
                            driveControlMethod2.setSelected( true );
                            methodChange = true;
                        }
                    }
                }
            }

            // Consumes every event so the drive buttons are handled only through this listener.
            return true;
        }
    };



    private View.OnTouchListener mCameraTouchListener = new View.OnTouchListener() {
        // Picking a camera option also sets cameraChange, which makes the next onApply send the
        // resolution request that matches the stored index.
        public boolean onTouch(View v, MotionEvent event) {
            // callback
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setHovered(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setHovered(false);

                if(event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())){
                    if (v == cameraHigh) {
                        if (!cameraHigh.isSelected()) {
                            if (settingListener != null) settingListener.changeSetting();
                            control.cameraMode = 0;
                            cameraHigh.setSelected( true );
                            cameraMedium.setSelected( false );
                            cameraLow.setSelected( false );
                            cameraChange = true;
                        }
                    } else if (v == cameraMedium) {
                        if (!cameraMedium.isSelected()) {
                            if (settingListener != null) settingListener.changeSetting();
                            control.cameraMode = 1;
                            cameraHigh.setSelected( false );
                            cameraMedium.setSelected( true );
                            cameraLow.setSelected( false );
                            cameraChange = true;
                        }
                    } else if (v == cameraLow) {
                        if (!cameraLow.isSelected()) {
                            if (settingListener != null) settingListener.changeSetting();
                            control.cameraMode = 2;
                            cameraHigh.setSelected( false );
                            cameraMedium.setSelected( false );
                            cameraLow.setSelected( true );
                            cameraChange = true;
                        }
                    }
                }
            }

            // Consumes every event; the camera buttons rely only on this listener for both press
            // feedback and selection.
            return true;
        }
    };



}
