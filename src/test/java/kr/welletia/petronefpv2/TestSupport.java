package kr.welletia.petronefpv2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import drone.DroneStandIn;
import kr.welletia.common.controller.VideoController;

/** Test helpers: the drone stand-in on 127.0.0.1 (started once), waiting and touching. */
final class TestSupport {
    private static DroneStandIn drone;

    static synchronized DroneStandIn drone() throws IOException {
        if (drone == null) {
            drone = new DroneStandIn("127.0.0.1");
            drone.openLink();
            drone.openCamera();
        }
        return drone;
    }

    /** Drops the link and the camera stream, and centres the sticks. */
    static void disconnect() {
        NetworkManager.getInstance().stop();
        VideoController.getInstance().onDisconnect();
        GamepadController.getInstance().startControl(false);
        GamepadController.getInstance().setLeftPos(0, 0);
        GamepadController.getInstance().setRightPos(0, 0);
    }

    /** Connects the link as pairing does and waits for the drone's first status in this mode. */
    static void connect(int mode) {
        if (!NetworkManager.getInstance().isConnected()) {
            NetworkManager.getInstance().Connect();
        }
        waitFor("the link", () -> NetworkManager.getInstance().isConnected());
        NetworkManager.getInstance().sendPetroneMode(mode);
        waitFor("the drone's status", () -> mode < DroneSetting.DroneModeDrive
                ? DroneSetting.getInstance().isFlightMode() && DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusReady
                : !DroneSetting.getInstance().isFlightMode() && DroneSetting.getInstance().getDriveStatus() == DroneSetting.DroneDriveStatus.DroneDriveStatusReady);
    }

    /** Starts at the pairing screen, as the app does: permissions granted, settings loaded, link manager made. */
    static ParingActivity startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ParingActivity paring = Robolectric.buildActivity(ParingActivity.class).setup().get();
        NetworkManager.getInstance();
        return paring;
    }

    /** Lets real and looper time pass together, so timers, sockets and delayed messages all run. */
    static void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(20);
        }
    }

    /** A press and release inside the view. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
