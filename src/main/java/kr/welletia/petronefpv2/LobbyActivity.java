/*
 * Shows the landscape lobby, where one image button opens the VR screen and another opens the
 * settings panel. Applying settings saves them to the petrone_setting preferences, sends axis
 * mode, trim and arm color through the NetworkManager singleton, and shows a connecting overlay.
 * Both the apply path and the VR button drive that overlay with a java.util.Timer. Its task
 * advances the shared nProgress and posts to mProgressHandler; once the count reaches 100 it posts
 * to mProgressEndHandler, which hides the overlay and frees the timer. On Android 6.0 and later it
 * also asks for storage and internet permissions at creation.
 */
package kr.welletia.petronefpv2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import kr.welletia.common.controller.SettingColor;
import kr.welletia.common.controller.SettingControl;
import kr.welletia.common.controller.SettingController;
import kr.welletia.common.controller.SettingTrim;
import kr.welletia.common.view.CircleProgressBar;
import kr.welletia.common.view.ViewPetroneSetting;

public class LobbyActivity extends Activity {
    ImageButton buttonVR;
    ImageButton buttonSetting;
    ViewPetroneSetting frameSetting;
    FrameLayout frameLayout;
    CircleProgressBar progressPairing;
    /**
     * Percent shown on progressPairing, from 0 to 100 in steps of 2. The timer thread writes it
     * and mProgressHandler reads it on the main thread. It returns to 0 when a run completes.
     */
    private int nProgress = 0;
    /**
     * Non-null only while a progress run is active. Both start paths check it, so a second press
     * never adds a second timer, and mProgressEndHandler clears it.
     */
    private Timer mTimer;

    /**
     * Called when the settings panel applies its values. The settings are saved first and then
     * pushed to the drone, and NetworkManager drops each send when no connection is up.
     */
    private ViewPetroneSetting.OnApplyListener mApplyListener = new ViewPetroneSetting.OnApplyListener() {
        @Override
        public boolean onApply() {
            {
                SettingController.getInstance().SavePreference(getBaseContext(), getSharedPreferences("petrone_setting", MODE_PRIVATE));

                SettingControl control = SettingController.getInstance().getControl();
                SettingTrim trim = SettingController.getInstance().getTrim();
                SettingColor color = SettingController.getInstance().getColor();

                // A flightMode above 0 selects absolute axis mode, and 0 or below sends relative.
                NetworkManager.getInstance().sendDroneAxis(control.flightMode > 0);
                NetworkManager.getInstance().sendTrim(trim.flightUpDown, trim.flightFrontRear, trim.flightLeftRight, trim.flightTurn, trim.driveLeftRight);

                // The arm color sent matches the drone's current mode, flight or drive.
                if (DroneSetting.getInstance().isFlightMode())
                    NetworkManager.getInstance().sendColor(color.flightArm.red, color.flightArm.green, color.flightArm.blue);
                else
                    NetworkManager.getInstance().sendColor(color.driveArm.red, color.driveArm.green, color.driveArm.blue);
            }

            frameLayout.setVisibility(View.VISIBLE);
            // Each apply restarts the bar from 0, even if a run is already counting.
            nProgress = 0;
            progressPairing.setProgress(nProgress);

            if (mTimer == null) {
                mTimer = new Timer();
                // Every 33 ms the bar gains 2, so from 0 it reaches 100 after 50 ticks, and the
                // 51st tick, about 1.65 s after start, ends the run. The task runs on the Timer
                // thread, so view changes go through the handlers.
                mTimer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        if (nProgress >= 100) {
                            nProgress = 0;
                            mProgressEndHandler.sendEmptyMessage(0);
                        } else {
                            nProgress += 2;
                            mProgressHandler.sendEmptyMessage(0);
                        }
                    }
                }, 0, 33);
            }

            return true;
        }
    };

    /**
     * Touch handler shared by both lobby buttons. It returns true for every event, so the buttons'
     * own click handling never runs. ACTION_DOWN sets the hovered look, and ACTION_UP clears it
     * and acts.
     */
    private View.OnTouchListener mImageButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    // While the settings panel is showing, releases on either button are ignored.
                    if (frameSetting.getVisibility() != View.VISIBLE) {
                        if (v == buttonVR) {
                            // Coordinates are relative to the button. A release outside it does
                            // nothing.
                            if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                                // This path does not reset nProgress, so the overlay run continues
                                // from its current value.
                                frameLayout.setVisibility(View.VISIBLE);

                                if (mTimer == null) {
                                    mTimer = new Timer();
                                    mTimer.scheduleAtFixedRate(new TimerTask() {
                                        public void run() {
                                            if (nProgress >= 100) {
                                                nProgress = 0;
                                                mProgressEndHandler.sendEmptyMessage(0);
                                            } else {
                                                nProgress += 2;
                                                mProgressHandler.sendEmptyMessage(0);
                                            }
                                        }
                                    }, 0, 33);
                                }

                                // VRActivity starts right away while the overlay keeps counting,
                                // and the lobby stays on the back stack.
                                launchActivity();
                            }
                        } else if (v == buttonSetting) {
                            if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                                frameSetting.setVisibility(View.VISIBLE);
                                // The panel is refreshed each time it is opened.
                                frameSetting.onReloadUI();
                            }
                        }
                    }
                }
            }

            return true;
        }
    };

    /**
     * Bound to the main thread's looper, since the activity and its fields are created there. It
     * copies nProgress to the bar for each tick message.
     */
    public Handler mProgressHandler = new Handler() {
        public void handleMessage(Message msg) {
            progressPairing.setProgress(nProgress);
        }
    };

    /**
     * Ends a run by hiding the overlay, then cancelling and clearing the timer so a later press or
     * apply can start a new one.
     */
    public Handler mProgressEndHandler = new Handler() {
        public void handleMessage(Message msg) {
            frameLayout.setVisibility(View.INVISIBLE);
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    };

    private void launchActivity() {
        Intent myIntent = new Intent(this, VRActivity.class);
        startActivity(myIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lobby);

        // Fixed to landscape whatever the device orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        buttonVR = findViewById(R.id.btnVR);
        buttonSetting = findViewById(R.id.btnSetting);
        frameSetting = findViewById(R.id.frameSetting);
        frameSetting.setOnApplyListener(mApplyListener);
        buttonVR.setOnTouchListener(mImageButtonTouchListener);
        buttonSetting.setOnTouchListener(mImageButtonTouchListener);

        frameLayout = findViewById(R.id.connectingLayout);
        progressPairing = findViewById(R.id.progressBar);

        // Runtime permission checks exist only from Android 6.0 (API 23). Below that, install-time
        // grants apply and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // The toast shows only when the system says a rationale is due, typically after an
                // earlier denial, and the request is made either way.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "Read/Write external storage", Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }

            if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
                    Toast.makeText(this, "Network permission", Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.INTERNET}, 0);
            }
        }
    }
}
