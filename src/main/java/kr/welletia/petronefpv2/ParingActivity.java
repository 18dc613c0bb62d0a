/*
 * Runs the pairing screen, where pressing the pairing button starts a connection through
 * NetworkManager and shows a progress overlay driven by a 33 ms timer. When the count reaches 100,
 * mHandler checks the link. If it is up, it asks the drone over HTTP for a stream resolution taken
 * from the saved camera mode and offers flight or drive; if not, it stops the socket and shows a
 * help panel. Picking a mode sends it with the matching arm color, then opens LobbyActivity and
 * closes this screen. onCreate loads saved settings, initialises the serial controller and, on
 * Android 6.0 and later, requests permissions.
 */
package kr.welletia.petronefpv2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import kr.welletia.common.controller.CC2531SerialController;
import kr.welletia.common.controller.SettingColor;
import kr.welletia.common.controller.SettingControl;
import kr.welletia.common.controller.SettingController;
import kr.welletia.common.view.CircleProgressBar;

public class ParingActivity extends Activity {
    ImageButton buttonPairing;
    FrameLayout frameLayout;
    CircleProgressBar progressPairing;

    FrameLayout selectLayout;
    ImageButton buttonFlight;
    ImageButton buttonDrive;

    FrameLayout frameHelp;
    Button buttonHelpOK;

    private int nProgress = 0;
    private Timer mTimer;
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static ParingActivity paringActivity;
    /**
     * One touch handler for all four buttons, and it consumes every event. It shows the pressed
     * state with setSelected on ACTION_DOWN, and acts on ACTION_UP only when the release point
     * lies inside the button's own width and height.
     */
    private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setSelected(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setSelected(false);

                    if (v == buttonPairing) {
                        if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                            frameLayout.setVisibility(View.VISIBLE);
                            // Connect is queued on mNetworkHandler rather than called here, so it
                            // runs later on the main thread, after this touch returns.
                            mNetworkHandler.obtainMessage(1).sendToTarget();

                            // If a run is already counting, pressing again neither adds a timer
                            // nor restarts the count.
                            if (mTimer == null) {
                                mTimer = new Timer();
                                // Same pacing as the lobby: +2 every 33 ms, so mHandler's check
                                // fires about 1.65 s after the press, and the connection has that
                                // long to come up.
                                mTimer.scheduleAtFixedRate(new TimerTask() {
                                    public void run() {
                                        if (nProgress >= 100) {
                                            nProgress = 0;
                                            mHandler.obtainMessage(1).sendToTarget();
                                        } else {
                                            nProgress += 2;
                                            mProgressHandler.sendEmptyMessage(0);
                                        }
                                    }
                                }, 0, 33);
                            }
                        }
                    } else if (v == buttonFlight) {
                        if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                            // flight mode
                            NetworkManager.getInstance().sendPetroneMode(DroneSetting.DroneModeFlightFPV);

                            // The mode goes out first, then the saved flight arm color, and both
                            // are dropped if the link is down.
                            SettingColor color = SettingController.getInstance().getColor();
                            NetworkManager.getInstance().sendColor(color.flightArm.red, color.flightArm.green, color.flightArm.blue);

                            // Leaves for the lobby right after sending, without waiting for any
                            // reply.
                            launchActivity();
                        }
                    } else if (v == buttonDrive) {
                        if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                            // drive mode
                            NetworkManager.getInstance().sendPetroneMode(DroneSetting.DroneModeDriveFPV);

                            SettingColor color = SettingController.getInstance().getColor();
                            NetworkManager.getInstance().sendColor(color.driveArm.red, color.driveArm.green, color.driveArm.blue);

                            launchActivity();
                        }
                    } else if (v == buttonHelpOK) {
                        if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                            // Dismisses the help panel that mHandler shows after a failed pairing.
                            frameHelp.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            return true;
        }
    };

    /**
     * Runs on the main thread and copies the timer's nProgress into the bar.
     */
    public Handler mProgressHandler = new Handler() {
        public void handleMessage(Message msg) {
            progressPairing.setProgress(nProgress);
        }
    };

    /**
     * Connects only when not already connected, so repeated presses leave a live link alone.
     */
    public Handler mNetworkHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!NetworkManager.getInstance().isConnected()) {
                NetworkManager.getInstance().Connect();
            }
        }
    };

    /**
     * Runs once per pairing attempt, when the count passes 100. The connection state at that
     * moment decides between the mode selection and the help panel.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            frameLayout.setVisibility(View.INVISIBLE);
            // Cancelled and cleared so the next pairing press can start a new run.
            mTimer.cancel();
            mTimer = null;

            // Relative axis mode is requested before the connection check, and NetworkManager
            // drops it if the link is down.
            NetworkManager.getInstance().sendDroneAxis(false);
            if (NetworkManager.getInstance().isConnected()) {
                SettingControl control = SettingController.getInstance().getControl();

                try {
                    // cameraMode picks the stream size: 0 gives 1280x720, 1 gives 720x480 and any
                    // other value gives 480x320, all JPEG.
                    if (control.cameraMode == 0) {
                        new HttpUtil().execute("http://" + PetroneSocket.DRONE_ADDRESS + "/server.command?command=set_resol&width=1280&height=720&type=jpeg&pipe=0");
                    } else if (control.cameraMode == 1) {
                        new HttpUtil().execute("http://" + PetroneSocket.DRONE_ADDRESS + "/server.command?command=set_resol&width=720&height=480&type=jpeg&pipe=0");
                    } else {
                        new HttpUtil().execute("http://" + PetroneSocket.DRONE_ADDRESS + "/server.command?command=set_resol&width=480&height=320&type=jpeg&pipe=0");
                    }
                } catch (Exception ex) {
                    // This catches failures to start the task. Network errors happen in
                    // doInBackground and are handled there.
                    Log.v("PETRONE", "Resolution setting command!!! " + control.cameraMode + " > " + ex.toString());
                }

                // On success the pairing button is hidden and the flight and drive choices are
                // shown.
                selectLayout.setVisibility(View.VISIBLE);
                buttonPairing.setVisibility(View.INVISIBLE);
            } else {
                // On failure the socket is stopped and cleared, so the next press builds a new one
                // through Connect.
                NetworkManager.getInstance().stop();
                frameHelp.setVisibility(View.VISIBLE);
                buttonPairing.setVisibility(View.VISIBLE);
            }
        }
    };

    private void launchActivity() {
        Intent myIntent = new Intent(this, LobbyActivity.class);
        startActivity(myIntent);
        // finish removes the pairing screen, so Back from the lobby does not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paring);

        StrictMode.enableDefaults();

        // Saved settings are loaded before any button can be pressed, so the colors and camera
        // mode read later come from them.
        SettingController.getInstance().LoadPreference(getBaseContext(), getSharedPreferences("petrone_setting", MODE_PRIVATE));

        paringActivity = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        buttonPairing = findViewById(R.id.btnPairing);
        buttonPairing.setOnTouchListener(mButtonTouchListener);
        frameLayout = findViewById(R.id.connectingLayout);
        progressPairing = findViewById(R.id.progressBar);

        // ready drone select
        selectLayout = findViewById(R.id.selectLayout);
        buttonFlight = findViewById(R.id.btnFlight);
        buttonDrive = findViewById(R.id.btnDrive);
        buttonFlight.setOnTouchListener(mButtonTouchListener);
        buttonDrive.setOnTouchListener(mButtonTouchListener);

        frameHelp = findViewById(R.id.frameHelp);
        buttonHelpOK = findViewById(R.id.buttonHelpOK);
        buttonHelpOK.setOnTouchListener(mButtonTouchListener);

        // Permissions are requested at run time only from Android 6.0, and request code 0 is used
        // for every request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH)) {
                    Toast.makeText(this, "Access bluetooth device", Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH}, 0);
            }

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "Read/Write external storage", Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }

        // Given the application context, which outlives this activity after finish.
        CC2531SerialController.getInstance().initController(getApplicationContext());
    }

    /**
     * Fetches the URL in params[0] with a GET on the task's background thread, reads the body line
     * by line joined with '\r', and only logs it. Errors are printed and never reach the caller,
     * and doInBackground returns null.
     */
    public class HttpUtil extends AsyncTask<String, Void, Void> {
        @Override
        public Void doInBackground(String... params) {
            HttpURLConnection conn = null;
            BufferedReader br = null;
            try {
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                InputStream is = conn.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));
                StringBuffer response = new StringBuffer();
                String line = "";
                while (true) {
                    line = br.readLine();
                    if (line == null)
                        break;
                    else
                        response.append(line).append('\r');
                }
                Log.v("PETRONE", "HTTPUtil >> " + response);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (br != null) br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (conn != null) conn.disconnect();
            }

            return null;
        }
    }
}
