/*
 * Shows the video frame bitmap held by VideoController, either split across two image views or
 * stretched across one, and turns touch, gamepad, keyboard and serial input into calls on
 * GamepadController and NetworkManager. onCreate wires the views, asks VideoController to connect
 * if needed and, after a delay, calls startFPV; startFPV retries every 2 seconds until the video
 * is connected and then registers this activity as the FPV listener. Frame callbacks and button
 * actions are posted to Handlers created with the activity, so view changes run on the main
 * thread. A Timer started in onCreate drives GamepadController every 33 ms until the exit handler
 * or onDestroy cancels it. isFPVMode, and the selected state of the record buttons, are the shared
 * UI state that the handlers read.
 */
package kr.welletia.petronefpv2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import kr.welletia.common.controller.CC2531SerialController;
import kr.welletia.common.controller.ControllerListener;
import kr.welletia.common.controller.DeviceController;
import kr.welletia.common.controller.DeviceInputType;
import kr.welletia.common.controller.InputDeviceConnector;
import kr.welletia.common.controller.SerialControllerListener;
import kr.welletia.common.controller.SettingControl;
import kr.welletia.common.controller.SettingController;
import kr.welletia.common.controller.VideoController;
import kr.welletia.common.controller.iPetroneFPVListener;

public class VRActivity extends Activity implements ControllerListener, iPetroneFPVListener, SerialControllerListener {
    /**
     * Created once in onCreate and set back to null when cancelled; the null checks in the exit
     * handler and in onDestroy let either one run first without cancelling twice.
     */
    private Timer mTimer;
    /**
     * Built in onCreate with this activity as its ControllerListener; onControllerConnect reads
     * its device list, and onDestroy stops its detection.
     */
    private InputDeviceConnector connector;
    SettingControl control;

    TextView txtConnecting;
    ImageView viewLeft;
    ImageView viewRight;

    Button buttonExit;
    Button buttonVR;
    Button buttonFPV;

    ImageButton buttonVideo1;
    ImageButton buttonVideo2;
    ImageButton buttonPhoto1;
    ImageButton buttonPhoto2;

    /**
     * Keyboard stick state. Each key sets one axis to -40, 40 or 0 and resends both axes of that
     * stick, so the other axis keeps its last value: W then A sends (leftX, leftY) = (0, -40),
     * then (-40, -40).
     */
    private int leftX = 0;
    private int leftY = 0;
    private int rightX = 0;
    private int rightY = 0;

    private ReentrantLock lock = new ReentrantLock();
    private ReentrantLock lockWrite = new ReentrantLock();

    Bitmap bmp;

    int imageWidth = 0;
    int imageHeight = 0;
    /**
     * True while only the left view is shown. startFPV and the image handlers read it to keep the
     * right view and the second pair of buttons hidden in that mode.
     */
    boolean isFPVMode = false;
    boolean isRecord = false;

    /**
     * Posting the mode switch defers the layout change until the touch event that triggered it has
     * finished.
     */
    public Handler mFPVHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            VRActivity.this.onFPVMode();
        }
    };

    /**
     * Toggles recording, using buttonVideo1's selected state as the record flag. Both record
     * buttons are set together so the two panes always match: when unselected, a press starts the
     * recording and selects both; when selected, it ends the recording and clears both.
     */
    public Handler mSaveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (buttonVideo1.isSelected()) {
                isRecord = false;
                buttonVideo1.setSelected(false);
                buttonVideo2.setSelected(false);
                VideoController.getInstance().onVideoRecordEnd();
            } else {
                VideoController.getInstance().onVideoRecordStart();
                isRecord = true;
                buttonVideo1.setSelected(true);
                buttonVideo2.setSelected(true);
            }
        }
    };

    /**
     * Single-view layout: the right view gets weight 0 and loses its bitmap, while the left view
     * takes the full width with weight 1. FIT_XY stretches the frame to fill the view without
     * keeping its aspect ratio.
     */
    private void onFPVMode() {
        isFPVMode = true;
        buttonVideo2.setVisibility(View.INVISIBLE);
        buttonPhoto2.setVisibility(View.INVISIBLE);
        buttonVR.setVisibility(View.VISIBLE);
        buttonFPV.setVisibility(View.INVISIBLE);

        viewRight.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams layoutRParams = (LinearLayout.LayoutParams) viewRight.getLayoutParams();
        layoutRParams.weight = 0;
        LinearLayout.LayoutParams layoutLParams = (LinearLayout.LayoutParams) viewLeft.getLayoutParams();
        layoutLParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutLParams.weight = 1;
        layoutLParams.gravity = Gravity.CENTER;
        viewRight.setImageBitmap(null);
        viewRight.setLayoutParams(layoutRParams);
        viewLeft.setLayoutParams(layoutLParams);
        viewLeft.setScaleType(ImageView.ScaleType.FIT_XY);
        viewRight.requestLayout();
        viewLeft.requestLayout();
    }

    /**
     * Reverses onFPVMode: both views get weight 0.5 and split the row, the right view is given
     * bitmapFPV again, and FIT_CENTER keeps the frame's aspect ratio inside each half.
     */
    private void onVRMode() {
        isFPVMode = false;
        buttonVideo2.setVisibility(View.VISIBLE);
        buttonPhoto2.setVisibility(View.VISIBLE);
        buttonVR.setVisibility(View.INVISIBLE);
        buttonFPV.setVisibility(View.VISIBLE);
        viewRight.setImageBitmap(VideoController.getInstance().bitmapFPV);
        viewRight.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutRParams = (LinearLayout.LayoutParams) viewRight.getLayoutParams();
        layoutRParams.weight = 0.5f;
        LinearLayout.LayoutParams layoutLParams = (LinearLayout.LayoutParams) viewLeft.getLayoutParams();
        layoutLParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutLParams.weight = 0.5f;
        layoutLParams.gravity = Gravity.CENTER;
        viewRight.setLayoutParams(layoutRParams);
        viewLeft.setLayoutParams(layoutLParams);
        viewLeft.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewRight.requestLayout();
        viewLeft.requestLayout();
    }

    public void onPressRecord() {
        mSaveHandler.sendEmptyMessage(0);
    }

    /**
     * Same single entry point for photos, for every input source.
     */
    public void onPressPhoto() {
        mPhotoHandler.sendEmptyMessage(0);
    }

    public Handler mVRHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            VRActivity.this.onVRMode();
        }
    };

    public Handler mEMStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            GamepadController.getInstance().buttonEMStop();
        }
    };
    public Handler mTakeoffHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            GamepadController.getInstance().buttonTakeoff();
        }
    };

    /**
     * Steps run in this order: stop the control timer so no more control sends happen, blank both
     * views, detach the FPV listener before onDisconnect so no frame callback reaches this
     * activity, then finish.
     */
    public Handler mExitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isRecord = false;
            // a second tap on Exit before the screen closes finds the timer already stopped
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
            stopFPV();
            VideoController.getInstance().setFPVListener(null);
            VideoController.getInstance().onDisconnect();
            finish();
        }
    };

    /**
     * The Exit, VR and FPV buttons act only on ACTION_UP, and only if the finger lifts inside the
     * button's own bounds, so dragging off a button cancels the press. Returning true for every
     * event means the view's own onTouchEvent never runs for these buttons.
     */
    private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (v == buttonExit) {
                            // Bounds are local: x must lie in [0, width) where width = right -
                            // left. For a 200 px wide button, a lift at x = 199 fires and a lift
                            // at x = 200 does not.
                            if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                                mExitHandler.sendEmptyMessage(0);
                            }
                        } else if (v == buttonVR) {
                            if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                                mVRHandler.sendEmptyMessage(0);
                            }
                        } else if (v == buttonFPV) {
                            if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                                mFPVHandler.sendEmptyMessage(0);
                            }
                        }
                        break;
                }
            }
            return true;
        }
    };


    /**
     * onTakePhoto's returned path is passed to addImageToGallery, which skips a null path. Both
     * photo buttons are selected before the call and cleared after it.
     */
    public Handler mPhotoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            buttonPhoto1.setSelected(true);
            buttonPhoto2.setSelected(true);
            addImageToGallery(VideoController.getInstance().onTakePhoto());
            buttonPhoto1.setSelected(false);
            buttonPhoto2.setSelected(false);
        }
    };

    /**
     * Used by both record buttons and both photo buttons. Hover marks the press on ACTION_DOWN and
     * is cleared on ACTION_UP. Either button of a pair triggers the same action, with the same
     * in-bounds check as mButtonTouchListener.
     */
    private View.OnTouchListener mImageButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);
                    if (v == buttonVideo1 || v == buttonVideo2) {
                        if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                            VRActivity.this.onPressRecord();
                        }
                    } else if (v == buttonPhoto1 || v == buttonPhoto2) {
                        if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() < v.getBottom() - v.getTop()) {
                            VRActivity.this.onPressPhoto();
                        }
                    }
                }
            }
            return true;
        }
    };

    public Handler mReverseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Holds the delayed startFPV calls; onDestroy removes everything queued on it, so no retry
     * runs after the activity is gone.
     */
    Handler mDelayHandler = new Handler();

    /**
     * Posted by connectionCompleteFPV. It binds bitmapFPV to both views, but makes the right view
     * visible and redraws it only in VR mode.
     */
    public Handler mImageUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            viewLeft.setImageBitmap(VideoController.getInstance().bitmapFPV);
            if (viewLeft != null) {
                viewLeft.setVisibility(View.VISIBLE);
                viewLeft.invalidate();
            }
            if (viewRight != null) {
                viewRight.setImageBitmap(VideoController.getInstance().bitmapFPV);
                if (!isFPVMode) {
                    viewRight.setVisibility(View.VISIBLE);
                    viewRight.invalidate();
                }
            }
        }
    };

    /**
     * Posted for every frame. It only invalidates the views, so they redraw the bitmap object they
     * already hold; a new frame appears only if it is written into that same bitmapFPV object.
     */
    public Handler mImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (viewLeft != null)
                viewLeft.invalidate();
            if (viewRight != null) {
                if (!isFPVMode)
                    viewRight.invalidate();
            }
        }
    };

    /**
     * Registers an existing file with MediaStore by putting its path in the DATA column; no image
     * bytes are written here. DATE_TAKEN is the insert time, and the MIME type is always
     * image/png.
     */
    public void addImageToGallery(final String filePath) {
        if (filePath != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.DATA, filePath);

            getBaseContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Reads both sticks from a joystick event. Values inside the 0.1 dead zone become 0, and all
     * others are scaled by 140, so 0.05 gives 0, 0.5 gives 70 and -1 gives -140. The event is
     * still passed to super afterwards.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only joystick events carry stick axes; a mouse or trackpad reports pixel positions.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return super.onGenericMotionEvent(event);
        }
        float xaxis = event.getAxisValue(MotionEvent.AXIS_X);
        float yaxis = event.getAxisValue(MotionEvent.AXIS_Y);
        float zaxis = 0;
        float rxaxis = 0;

        // the right stick sits on different axes depending on the pad vendor
        switch (event.getDevice().getVendorId()) {
            // Vendor 1118 reports the right stick on RX and RY; vendor 1356 and every other vendor
            // use Z and RZ.
            case 1118:
                zaxis = event.getAxisValue(MotionEvent.AXIS_RX);
                rxaxis = event.getAxisValue(MotionEvent.AXIS_RY);
                break;
            case 1356:
                zaxis = event.getAxisValue(MotionEvent.AXIS_Z);
                rxaxis = event.getAxisValue(MotionEvent.AXIS_RZ);
                break;
            default:
                zaxis = event.getAxisValue(MotionEvent.AXIS_Z);
                rxaxis = event.getAxisValue(MotionEvent.AXIS_RZ);
                break;
        }

        if (Math.abs(xaxis) < 0.1f) {
            xaxis = 0;
        } else {
            xaxis = xaxis * 140;
        }

        if (Math.abs(yaxis) < 0.1f) {
            yaxis = 0;
        } else {
            yaxis = yaxis * 140;
        }

        if (Math.abs(zaxis) < 0.1f) {
            zaxis = 0;
        } else {
            zaxis = zaxis * 140;
        }

        if (Math.abs(rxaxis) < 0.1f) {
            rxaxis = 0;
        } else {
            rxaxis = rxaxis * 140;
        }

        GamepadController.getInstance().setLeftPos(xaxis, yaxis);
        if (DroneSetting.getInstance().isFlightMode()) {
            GamepadController.getInstance().setLeftPos(xaxis, yaxis);
            GamepadController.getInstance().setRightPos(zaxis, rxaxis);
        } else {
            GamepadController.getInstance().setLeftPos(xaxis, yaxis);
            GamepadController.getInstance().setRightPos(zaxis, rxaxis);
        }
        // Logs every joystick event at verbose level, so this line runs at the rate the pad
        // reports.
        Log.v("PAD CONTROLLER", xaxis + "," + yaxis + "," + zaxis + "," + rxaxis);

        return super.onGenericMotionEvent(event);
    }

    /**
     * Key downs from a physical gamepad are consumed so the system acts on none of them; every
     * gamepad action fires on key up instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD)
                == InputDevice.SOURCE_GAMEPAD) {
            // A key event not tied to a physical device comes from the virtual keyboard; those fall
            // through to the default handling.
            if (event.getDeviceId() != KeyCharacterMap.VIRTUAL_KEYBOARD) {
                return true;
            }
        } else {
            // A non-gamepad Back returns false without reaching super, so the Activity's default
            // key-down handling of Back does not run.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD)
                == InputDevice.SOURCE_GAMEPAD) {
            if (event.getDeviceId() != KeyCharacterMap.VIRTUAL_KEYBOARD) {
                int vendorId = event.getDevice().getVendorId();
                // Button layout depends on the pad vendor. Vendor 1118 uses L1 for takeoff/drive,
                // R1 for emergency stop, Y for photo and Z for record. Vendor 1356 uses L2 and R2
                // in place of L1 and R1. Any other vendor uses START, SELECT, L1 for photo and R1
                // for record.
                if (vendorId == 1118) {
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                        // One button toggles: in flight mode, a Ready flight status sends takeoff
                        // and any other status sends landing; in drive mode, a Ready drive status
                        // sends drive start and any other status sends drive stop.
                        if (DroneSetting.getInstance().isFlightMode()) {
                            if (DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusReady) {
                                NetworkManager.getInstance().sendTakeoff();
                            } else {
                                NetworkManager.getInstance().sendLanding();
                            }
                        } else {
                            if (DroneSetting.getInstance().getDriveStatus() == DroneSetting.DroneDriveStatus.DroneDriveStatusReady) {
                                NetworkManager.getInstance().sendDriveStart();
                            } else {
                                NetworkManager.getInstance().sendDriveStop();
                            }
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                        NetworkManager.getInstance().sendEmStop();
                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                        onPressPhoto();
                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_Z) {
                        onPressRecord();
                    }
                } else if (vendorId == 1356) {
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                        if (DroneSetting.getInstance().isFlightMode()) {
                            if (DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusReady) {
                                NetworkManager.getInstance().sendTakeoff();
                            } else {
                                NetworkManager.getInstance().sendLanding();
                            }
                        } else {
                            if (DroneSetting.getInstance().getDriveStatus() == DroneSetting.DroneDriveStatus.DroneDriveStatusReady) {
                                NetworkManager.getInstance().sendDriveStart();
                            } else {
                                NetworkManager.getInstance().sendDriveStop();
                            }
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
                        NetworkManager.getInstance().sendEmStop();
                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                        onPressPhoto();
                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_Z) {
                        onPressRecord();
                    }
                } else {
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
                        if (DroneSetting.getInstance().isFlightMode()) {
                            if (DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusReady) {
                                NetworkManager.getInstance().sendTakeoff();
                            } else {
                                NetworkManager.getInstance().sendLanding();
                            }
                        } else {
                            if (DroneSetting.getInstance().getDriveStatus() == DroneSetting.DroneDriveStatus.DroneDriveStatusReady) {
                                NetworkManager.getInstance().sendDriveStart();
                            } else {
                                NetworkManager.getInstance().sendDriveStop();
                            }
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
                        NetworkManager.getInstance().sendEmStop();
                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                        onPressPhoto();
                    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                        onPressRecord();
                    }
                }
                return true;
            }
        } else {
            // keyboard: each key release sets or centers one stick axis
            if (keyCode == KeyEvent.KEYCODE_W) {
                // Because this runs on release, letting go of W leaves leftY at -40 until E or Z
                // is released. Moves call startControl(true) before the new position is set;
                // centering keys set 0 first and then call checkControl.
                leftY = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            } else if (keyCode == KeyEvent.KEYCODE_E) {
                leftY = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_X) {
                leftY = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            } else if (keyCode == KeyEvent.KEYCODE_Z) {
                leftY = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_A) {
                leftX = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            } else if (keyCode == KeyEvent.KEYCODE_Q) {
                leftX = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_D) {
                leftX = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setLeftPos(leftX, leftY);
            } else if (keyCode == KeyEvent.KEYCODE_C) {
                leftX = 0;
                GamepadController.getInstance().setLeftPos(leftX, leftY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_J) {
                // The right stick follows the same pattern: J and H set rightY, Y and U set
                // rightX, while N, R, T and F center those axes.
                rightY = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            } else if (keyCode == KeyEvent.KEYCODE_N) {
                rightY = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_H) {
                rightY = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            } else if (keyCode == KeyEvent.KEYCODE_R) {
                rightY = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_Y) {
                rightX = -40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            } else if (keyCode == KeyEvent.KEYCODE_T) {
                rightX = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_U) {
                rightX = 40;
                GamepadController.getInstance().startControl(true);
                GamepadController.getInstance().setRightPos(rightX, rightY);
            } else if (keyCode == KeyEvent.KEYCODE_F) {
                rightX = 0;
                GamepadController.getInstance().setRightPos(rightX, rightY);
                GamepadController.getInstance().checkControl();
            } else if (keyCode == KeyEvent.KEYCODE_I) {
                onPressRecord();
            } else if (keyCode == KeyEvent.KEYCODE_K) {
                onPressPhoto();
            } else if (keyCode == KeyEvent.KEYCODE_G) {
                // Unlike the gamepad start buttons, G does nothing in drive mode; it only toggles
                // takeoff and landing in flight mode.
                if (DroneSetting.getInstance().isFlightMode()) {
                    if (DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusReady) {
                        NetworkManager.getInstance().sendTakeoff();
                    } else {
                        NetworkManager.getInstance().sendLanding();
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_V) {
                // Keyboard and serial emergency stops go through GamepadController.buttonEMStop,
                // while the gamepad buttons call NetworkManager.sendEmStop directly.
                GamepadController.getInstance().buttonEMStop();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void sendRecordSerial() {
        onPressRecord();
    }

    @Override
    public void sendPhotoSerial() {
        onPressPhoto();
    }

    @Override
    public void sendTakeoffSerial() {
        if (DroneSetting.getInstance().isFlightMode()) {
            if (DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusReady) {
                NetworkManager.getInstance().sendTakeoff();
            } else {
                NetworkManager.getInstance().sendLanding();
            }
        }
    }

    @Override
    public void sendEmStopSerial() {
        GamepadController.getInstance().buttonEMStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before any findViewById call, because the lookups below depend on it.
        setContentView(R.layout.activity_vr);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Turns on StrictMode's default thread and VM policies, which log detected violations.
        StrictMode.enableDefaults();

        CC2531SerialController.getInstance().setPetroneSerialListener(this);

        connector = new InputDeviceConnector(getApplicationContext(), this);
        connector.startDetectingDevices();

        txtConnecting = findViewById(R.id.txtConnecting);
        viewLeft = findViewById(R.id.viewLeft);
        viewRight = findViewById(R.id.viewRight);


        buttonExit = findViewById(R.id.buttonExit);
        buttonExit.setOnTouchListener(mButtonTouchListener);

        buttonVR = findViewById(R.id.button2VR);
        buttonVR.setOnTouchListener(mButtonTouchListener);

        buttonFPV = findViewById(R.id.button2FPV);
        buttonFPV.setOnTouchListener(mButtonTouchListener);


        buttonVideo1 = findViewById(R.id.buttonRecord1);
        buttonVideo1.setOnTouchListener(mImageButtonTouchListener);
        buttonVideo2 = findViewById(R.id.buttonRecord2);
        buttonVideo2.setOnTouchListener(mImageButtonTouchListener);
        buttonPhoto1 = findViewById(R.id.buttonPhoto1);
        buttonPhoto1.setOnTouchListener(mImageButtonTouchListener);
        buttonPhoto2 = findViewById(R.id.buttonPhoto2);
        buttonPhoto2.setOnTouchListener(mImageButtonTouchListener);

        control = SettingController.getInstance().getControl();

        // A fresh connection gets 3000 ms before the first startFPV check, while an existing one
        // gets 2000 ms. startFPV then keeps retrying every 2000 ms by itself until the video is
        // connected.
        if (!VideoController.getInstance().isConnected()) {
            VideoController.getInstance().onConnect();
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startFPV();
                }
            }, 3000);
        } else {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startFPV();
                }
            }, 2000);
        }

        if (mTimer == null) {
            mTimer = new Timer();

            // Fixed-rate schedule with no initial delay and a 33 ms period, about 30 runs per
            // second. It runs on the Timer's own thread, not the main thread. reverseCheck counts
            // runs and posts to mReverseHandler on every 10th, about every 330 ms.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                int reverseCheck = 0;

                @Override
                public void run() {
                    GamepadController.getInstance().UpdatePress();
                    GamepadController.getInstance().sendControl();
                    reverseCheck++;
                    if (reverseCheck == 10) {
                        reverseCheck = 0;
                        mReverseHandler.sendEmptyMessage(0);
                    }
                }
            }, 0, 33);
        }
    }

    /**
     * The serial and FPV listeners are cleared so callbacks no longer reach this activity, and
     * the control timer and pending video retries stop, however the activity ends.
     */
    @Override
    protected void onDestroy() {
        CC2531SerialController.getInstance().setPetroneSerialListener(null);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // A null token removes every pending runnable and message on this handler, including any
        // queued startFPV retry.
        mDelayHandler.removeCallbacksAndMessages(null);
        VideoController.getInstance().setFPVListener(null);
        super.onDestroy();
        connector.stopDetectingDevices();
    }

    @Override
    public void onControllerChange(DeviceController controller) {
        Log.v("PETRONE", "CONTROLLER CHANGED");
    }

    @Override
    public void onControllerConnect(DeviceController controller) {
        Log.v("PETRONE", "CONTROLLER CONNECT");

        // Logs the type of each device the connector currently lists; nothing else is changed
        // here.
        DeviceController[] devices = connector.getConnectedDevicesList();
        for (DeviceController device : devices) {
            if (device.getType() == DeviceInputType.GAMEPAD) {
                Log.v("PETRONE", "GAMEPAD CONNECT");
            } else if (device.getType() == DeviceInputType.KEYBOARD) {
                Log.v("PETRONE", "KEYBOARD CONNECT");
            }
        }
    }

    @Override
    public void onControllerDisconnect(int id) {
        Log.v("PETRONE", "CONTROLLER DISCONNECT");
    }

    /**
     * When connected, it hides the connecting text, binds bitmapFPV to both views and shows the
     * buttons, showing the second-pane buttons only in VR mode. The listener is registered last,
     * so frame callbacks start only after the views hold the bitmap. When not connected, it
     * reschedules itself in 2000 ms on mDelayHandler.
     */
    private void startFPV() {
        if (VideoController.getInstance().isConnected()) {
            txtConnecting.setVisibility(View.INVISIBLE);
            viewLeft.setImageBitmap(VideoController.getInstance().bitmapFPV);
            viewRight.setImageBitmap(VideoController.getInstance().bitmapFPV);
            buttonVideo1.setVisibility(View.VISIBLE);
            buttonPhoto1.setVisibility(View.VISIBLE);
            if (!isFPVMode) {
                buttonVideo2.setVisibility(View.VISIBLE);
                buttonPhoto2.setVisibility(View.VISIBLE);
            }
            VideoController.getInstance().setFPVListener(this);
        } else {
            mDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startFPV();
                }
            }, 2000);
        }
    }

    /**
     * Hides both views and drops their bitmap references. The exit handler calls this before
     * detaching the listener and disconnecting.
     */
    private void stopFPV() {
        viewLeft.setVisibility(View.INVISIBLE);
        viewLeft.setImageBitmap(null);
        viewRight.setVisibility(View.INVISIBLE);
        viewRight.setImageBitmap(null);
    }

    @Override
    public void updateFrame() {
        mImageHandler.sendEmptyMessage(0);
    }

    @Override
    public void connectionCompleteFPV() {
        mImageUpdateHandler.sendEmptyMessage(0);
    }
}
