/*
 * Drives VRActivity's input paths directly, by calling onGenericMotionEvent and onKeyUp with built
 * events and by feeding USB packets through Robolectric shadows. It then checks what reaches
 * DroneStandIn's control values, flight and drive state, and the screen's recording and photos.
 * Devices are registered with the shadow InputManager before any event names them, and each event
 * is given its device through ShadowInputEvent. tearDown exits the VR screen, disconnects and
 * restores the default control settings that a test may change.
 */
package kr.welletia.petronefpv2;

import static kr.welletia.petronefpv2.TestSupport.connect;
import static kr.welletia.petronefpv2.TestSupport.tap;
import static kr.welletia.petronefpv2.TestSupport.waitFor;
import static kr.welletia.petronefpv2.VRScreenTest.photos;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import drone.DroneStandIn;
import kr.welletia.common.controller.CC2531SerialController;
import kr.welletia.common.controller.SettingControl;
import kr.welletia.common.controller.SettingController;
import kr.welletia.common.controller.SettingSpeed;

/** Gamepads, the keyboard, the USB dongle and input devices coming and going on the VR screen. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private Context app;
    private DroneStandIn drone;
    private VRActivity vr;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        drone = TestSupport.drone();
        TestSupport.startApp();
        SettingSpeed speed = SettingController.getInstance().getSpeed();
        // At these full speeds a full stick is expected as 140 and a held key as 100, the numbers
        // the tests below check against.
        speed.flightUpDown = speed.flightFrontRear = speed.flightLeftRight = speed.flightYaw = 100;
    }

    @After
    public void tearDown() {
        if (vr != null) {
            tap(vr.findViewById(R.id.buttonExit));
        }
        TestSupport.disconnect();
        // Resets the control settings, undoing the flight control mode 0 that one test sets.
        DroneSetting.getInstance().updateControl(new SettingControl());
    }

    /**
     * Registers a device with the given vendor and sources in the shadow InputManager, so
     * InputDevice.getDevice(id) finds it for events and for the device listener.
     */
    private static void device(int id, int vendor, int sources) {
        InputDevice device = new InputDevice.Builder().setId(id).setName("device " + id).setVendorId(vendor)
                .setSources(sources).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
    }

    /**
     * Builds one ACTION_MOVE joystick event with six axes in the order X, Y, Z, RZ, RX, RY and
     * hands it to the VR screen. Which pair counts as the right stick depends on the device's
     * vendor.
     */
    private void stick(int deviceId, float x, float y, float z, float rz, float rx, float ry) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        float[] values = {x, y, z, rz, rx, ry};
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_RX, MotionEvent.AXIS_RY};
        for (int i = 0; i < axes.length; i++) {
            coords[0].setAxisValue(axes[i], values[i]);
        }
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(deviceId));
        vr.onGenericMotionEvent(event);
    }

    private void button(int deviceId, int keyCode) {
        // Buttons are sent as key-up alone. The 20 ms idle lets the looper run what the press
        // posted before the next assert.
        KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(deviceId));
        vr.onKeyUp(keyCode, event);
        TestSupport.idle(20);
    }

    private void key(int keyCode) {
        vr.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        TestSupport.idle(20);
    }

    /**
     * Waits until the last control the drone received equals all four expected values, in the
     * drone's slot order.
     */
    private void waitForControl(int... expected) {
        waitFor("control " + Arrays.toString(expected), () -> Arrays.equals(drone.control, expected));
    }

    private boolean recording() {
        return vr.findViewById(R.id.buttonRecord1).isSelected();
    }

    /** Flight mode, and one pad of each vendor: 11 is 1118's, 12 is 1356's, 13 another's. */
    private void openWithPads() {
        connect(18);
        device(11, 1118, InputDevice.SOURCE_GAMEPAD);
        device(12, 1356, InputDevice.SOURCE_GAMEPAD);
        device(13, 99, InputDevice.SOURCE_GAMEPAD);
        vr = VRScreenTest.openWithVideo();
    }

    @Test
    public void gamepadSticksOfEachVendorAreScaledAndSent() {
        openWithPads();

        // X inside the dead zone, Y half way up; 1118's right stick is on RX/RY
        stick(11, 0.05f, -0.5f, 0.9f, 0.9f, 0.5f, -0.25f);
        // X at 0.05 falls in the dead zone and gives 0. Y at -0.5 gives 70, RX at 0.5 gives 70 and
        // RY at -0.25 gives 35, so a full stick is 140 and upward Y is sent as positive.
        waitForControl(0, 70, 70, 35);
        // Vendor 1356 takes its right stick from Z/RZ: X at -1 gives -140, Z at 0.5 gives 70 and
        // RZ at -0.5 gives 70, while RX/RY at 0.9 are ignored.
        stick(12, -1f, 0, 0.5f, -0.5f, 0.9f, 0.9f);
        waitForControl(-140, 0, 70, 70);
        // Other vendors also use Z/RZ: Z at -0.25 gives -35, and RZ at 0.09 falls in the dead
        // zone.
        stick(13, 0, 0, -0.25f, 0.09f, 0.9f, 0.9f);
        waitForControl(0, 0, -35, 0);

        // a mouse moving over the screen is no stick
        device(14, 99, InputDevice.SOURCE_MOUSE);
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 300, 200, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        ((ShadowInputEvent) Shadow.extract(hover)).setDevice(InputDevice.getDevice(14));
        vr.onGenericMotionEvent(hover);
        TestSupport.idle(100);
        // The control must stay as the last stick event left it.
        assertArrayEquals(new int[]{0, 0, -35, 0}, drone.control);

        // flight control mode 0 trades the X axes once, however many ticks pass
        SettingControl mode0 = new SettingControl();
        mode0.flightControlMode = 0;
        DroneSetting.getInstance().updateControl(mode0);
        // X at 0.5 gives 70, which is expected in slot 2 instead of slot 0.
        stick(13, 0.5f, 0, 0, 0, 0, 0);
        waitForControl(0, 0, 70, 0);
        for (int i = 0; i < 10; i++) {
            // Each 20 ms pause gives the control loop more ticks, and none of them may trade the
            // axes back.
            TestSupport.idle(20);
            assertArrayEquals(new int[]{0, 0, 70, 0}, drone.control);
        }
    }

    @Test
    public void gamepadButtonsOfEachVendor() {
        openWithPads();

        // For vendor 1118, L1 takes off, Y takes a photo and Z starts recording.
        button(11, KeyEvent.KEYCODE_BUTTON_L1);
        waitFor("take-off", () -> drone.flightStatus == DroneStandIn.FLIGHT_TAKEOFF);
        button(11, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals(1, photos().size());
        button(11, KeyEvent.KEYCODE_BUTTON_Z);
        assertTrue(recording());
        // Landing needs the app to see the drone out of Ready first.
        waitFor("the drone's status", () -> DroneSetting.getInstance().getFlightStatus() != DroneSetting.DroneFlightStatus.DroneFlightStatusReady);
        // Vendor 1356 uses L2 to land, R2 for the emergency stop, Y for a photo, and Z to end the
        // recording that 1118's Z started.
        button(12, KeyEvent.KEYCODE_BUTTON_L2);
        waitFor("landing", () -> drone.flightStatus == DroneStandIn.FLIGHT_LANDING);
        button(12, KeyEvent.KEYCODE_BUTTON_R2);
        waitFor("emergency stop", () -> drone.flightStatus == DroneStandIn.FLIGHT_STOP);
        button(12, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals(2, photos().size());
        button(12, KeyEvent.KEYCODE_BUTTON_Z);
        assertFalse(recording());
        button(11, KeyEvent.KEYCODE_BUTTON_R1);

        // Reconnecting as mode 33 switches to driving. There, another vendor's START toggles drive
        // start and stop, L1 takes a photo and R1 toggles recording.
        connect(33);
        button(13, KeyEvent.KEYCODE_BUTTON_START);
        waitFor("drive start", () -> drone.driveStatus == DroneStandIn.DRIVE_START);
        // The second START stops driving only after the app sees the drive status leave Ready.
        waitFor("the drone's status", () -> DroneSetting.getInstance().getDriveStatus() != DroneSetting.DroneDriveStatus.DroneDriveStatusReady);
        button(13, KeyEvent.KEYCODE_BUTTON_START);
        waitFor("drive stop", () -> drone.driveStatus == DroneStandIn.DRIVE_STOP);
        button(13, KeyEvent.KEYCODE_BUTTON_L1);
        assertEquals(3, photos().size());
        button(13, KeyEvent.KEYCODE_BUTTON_R1);
        assertTrue(recording());
        connect(33);
        button(11, KeyEvent.KEYCODE_BUTTON_R1);
        // SELECT is expected to act as the emergency stop and leave driving stopped.
        button(13, KeyEvent.KEYCODE_BUTTON_SELECT);
        waitFor("emergency stop", () -> drone.driveStatus == DroneStandIn.DRIVE_STOP);
        button(13, KeyEvent.KEYCODE_BUTTON_R1);
    }

    @Test
    public void keyboardDeflectsAndCentresSticksAndSendsCommands() {
        connect(18);
        vr = VRScreenTest.openWithVideo();
        // key, the key that centres it, the axis sent and its sign; gamepad mode pushes a held key to full scale
        int[][] keys = {{KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E, 1, 1}, {KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_Z, 1, -1},
                {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_Q, 0, -1}, {KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_C, 0, 1},
                {KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_N, 3, 1}, {KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_R, 3, -1},
                {KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_T, 2, -1}, {KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_F, 2, 1}};
        // For each row, the key deflects one axis to plus or minus 100 and its partner key centres
        // it again. All four slots are compared, so no other axis may move.
        for (int[] k : keys) {
            key(k[0]);
            int[] deflected = new int[4];
            deflected[k[2]] = 100 * k[3];
            waitForControl(deflected);
            key(k[1]);
            waitForControl(0, 0, 0, 0);
        }
        // two keys held: centring one keeps gamepad mode for the other
        key(KeyEvent.KEYCODE_W);
        // W moves slot 1 and D moves slot 0, so both read 100; E then centres slot 1 alone.
        key(KeyEvent.KEYCODE_D);
        waitForControl(100, 100, 0, 0);
        key(KeyEvent.KEYCODE_E);
        waitForControl(100, 0, 0, 0);
        // C centres slot 0, leaving all sticks at rest before the command keys.
        key(KeyEvent.KEYCODE_C);

        key(KeyEvent.KEYCODE_G);
        waitFor("take-off", () -> drone.flightStatus == DroneStandIn.FLIGHT_TAKEOFF);
        key(KeyEvent.KEYCODE_V);
        waitFor("emergency stop", () -> drone.flightStatus == DroneStandIn.FLIGHT_STOP);
        key(KeyEvent.KEYCODE_I);
        assertTrue(recording());
        key(KeyEvent.KEYCODE_K);
        assertEquals(1, photos().size());
        key(KeyEvent.KEYCODE_I);
    }

    /** The CC2531 dongle: one interface with a bulk IN endpoint of 12-byte packets. */
    private static UsbDevice dongle() {
        // The endpoint, interface and configuration are built through their constructors by
        // reflection, then linked with setEndpoints and setInterfaces. The device's serial reader
        // always answers "1".
        UsbEndpoint in = ReflectionHelpers.callConstructor(UsbEndpoint.class, ClassParameter.from(int.class, 0x81),
                ClassParameter.from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK), ClassParameter.from(int.class, 12), ClassParameter.from(int.class, 0));
        UsbInterface serial = ReflectionHelpers.callConstructor(UsbInterface.class, ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "CC2531"), ClassParameter.from(int.class, UsbConstants.USB_CLASS_CDC_DATA),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        serial.setEndpoints(new Parcelable[]{in});
        UsbConfiguration configuration = ReflectionHelpers.callConstructor(UsbConfiguration.class, ClassParameter.from(int.class, 1),
                ClassParameter.from(String.class, "CC2531"), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 50));
        configuration.setInterfaces(new Parcelable[]{serial});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0451, 0x16a8, 0, 0, 0, "TI", "CC2531", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /**
     * Builds a 12-byte dongle packet: bytes 1 and 2 carry button bits, and bytes 3 to 6 carry
     * roll, yaw, throttle and pitch, each offset by 128. So 0 is sent as 128 and -40 as 88, while
     * bytes 0 and 7 to 11 stay 0.
     */
    private static byte[] frame(int byte1, int byte2, int roll, int yaw, int throttle, int pitch) {
        byte[] frame = new byte[12];
        frame[1] = (byte) byte1;
        frame[2] = (byte) byte2;
        frame[3] = (byte) (roll + 128);
        frame[4] = (byte) (yaw + 128);
        frame[5] = (byte) (throttle + 128);
        frame[6] = (byte) (pitch + 128);
        return frame;
    }

    @Test
    public void dongleSticksAndButtonsReachTheDroneAndDetachingClosesIt() {
        connect(18);
        vr = VRScreenTest.openWithVideo();
        UsbDevice device = dongle();
        // The true flag grants permission, so the attach broadcast can open the dongle without a
        // prompt.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        CC2531SerialController serial = CC2531SerialController.getInstance();
        waitFor("the dongle", serial::isConnected);
        // The controller's port holds the shadowed connection, and writing incoming data there
        // feeds packets to the controller.
        UsbDeviceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getField(serial, "mPort"), "connection");

        // Roll 20, yaw 10, throttle 30 and pitch -40 are expected as 10, 30, -20, 40: yaw and
        // throttle unchanged, roll and pitch with their signs flipped.
        shadowOf(connection).writeIncomingData(frame(0, 0, 20, 10, 30, -40));
        waitForControl(10, 30, -20, 40);
        // a held on-screen or keyboard stick wins over the dongle
        GamepadController.getInstance().setLeftPos(0, -50);
        // The held left stick at (0, -50) sends 50 in slot 1 and zeros the dongle's other axes.
        waitForControl(0, 50, 0, 0);
        GamepadController.getInstance().setLeftPos(0, 0);
        // Releasing the on-screen stick lets the dongle's values through again.
        waitForControl(10, 30, -20, 40);

        // Each press is sent as a packet with its bit set, then a packet with no buttons and the
        // same sticks.
        int[][] presses = {{0x02, 0}, {0x04, 0}, {0, 0x08}, {0, 0x04}};
        for (int[] press : presses) {
            shadowOf(connection).writeIncomingData(frame(press[0], press[1], 20, 10, 30, -40));
            shadowOf(connection).writeIncomingData(frame(0, 0, 20, 10, 30, -40));
            // Waiting for take-off after the 0x08 press makes sure the later stop finds the drone
            // flying.
            if (press[1] == 0x08) {
                waitFor("take-off", () -> drone.flightStatus == DroneStandIn.FLIGHT_TAKEOFF);
            }
        }
        waitFor("emergency stop", () -> drone.flightStatus == DroneStandIn.FLIGHT_STOP);
        assertTrue(recording());
        assertEquals(1, photos().size());
        // A 0x02 in byte 1 again ends the recording that the first press started.
        shadowOf(connection).writeIncomingData(frame(0x02, 0, 0, 0, 0, 0));
        shadowOf(connection).writeIncomingData(frame(0, 0, 0, 0, 0, 0));
        waitFor("record end", () -> !recording());

        // Detaching must close the dongle: the controller reports no connection and drops its
        // port.
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        TestSupport.idle(20);
        assertFalse(serial.isConnected());
        assertNull(ReflectionHelpers.getField(serial, "mPort"));
    }

    @Test
    public void inputDevicesAreReportedWithTheirTypes() {
        // When VRActivity starts, the gamepad/joystick device is expected to log GAMEPAD CONNECT
        // and the keyboard-only one KEYBOARD CONNECT.
        device(21, 1118, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        device(22, 0, InputDevice.SOURCE_KEYBOARD);
        // Clearing the log first means the counts below include only this test's lines.
        ShadowLog.clear();
        vr = Robolectric.buildActivity(VRActivity.class).setup().get();
        assertTrue(logged("GAMEPAD CONNECT") > 0);
        assertTrue(logged("KEYBOARD CONNECT") > 0);

        // the system tells the registered listener of a device added and removed
        List<?> listeners = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                android.hardware.input.InputManagerGlobal.class, "getInstance"), "mInputDeviceListeners");
        // The last entry in InputManagerGlobal's listener list is taken as the one VRActivity
        // registered at start, and its mListener field is the app's own listener.
        InputManager.InputDeviceListener listener = ReflectionHelpers.getField(listeners.get(listeners.size() - 1), "mListener");
        int connects = logged("CONTROLLER CONNECT");
        device(23, 1356, InputDevice.SOURCE_GAMEPAD);
        // The listener is called directly with the new id, as the system would after adding a
        // device.
        listener.onInputDeviceAdded(23);
        assertEquals(connects + 1, logged("CONTROLLER CONNECT"));
        shadowOf(app.getSystemService(InputManager.class)).removeInputDevice(23);
        listener.onInputDeviceRemoved(23);
        // Exactly one disconnect is expected, because the log was cleared earlier in this test.
        assertEquals(1, logged("CONTROLLER DISCONNECT"));
    }

    /**
     * Counts the PETRONE log lines whose message equals the given text exactly.
     */
    private static int logged(String message) {
        return (int) ShadowLog.getLogsForTag("PETRONE").stream().filter(l -> l.msg.equals(message)).count();
    }
}
