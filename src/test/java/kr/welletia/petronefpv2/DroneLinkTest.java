/*
 * Runs the app against DroneStandIn under Robolectric and checks, through the screens and the
 * drone's recorded state, how pairing, the choice of mode, status frames, the control loop and the
 * settings reach the drone. Each test starts from TestSupport.startApp with the drone from
 * TestSupport.drone and ends by disconnecting. Checks go through waitFor because the link works on
 * its own threads, and a plain assert right after a tap would race them.
 */
package kr.welletia.petronefpv2;

import static kr.welletia.petronefpv2.ScreensTest.stepLeft;
import static kr.welletia.petronefpv2.ScreensTest.stepRight;
import static kr.welletia.petronefpv2.TestSupport.connect;
import static kr.welletia.petronefpv2.TestSupport.tap;
import static kr.welletia.petronefpv2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import drone.DroneStandIn;
import kr.welletia.common.controller.SettingController;
import kr.welletia.common.view.ViewPanelRGB;

/** The link to the drone stand-in: pairing, modes, status and commands. */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    private Context app;
    private DroneStandIn drone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        drone = TestSupport.drone();
        TestSupport.startApp();
    }

    @After
    public void tearDown() {
        TestSupport.disconnect();
    }

    /**
     * Opens the pairing screen, taps pair and returns once the flight/drive choice shows; the
     * caller then taps one of the two mode buttons.
     */
    private ParingActivity pair() {
        ParingActivity paring = Robolectric.buildActivity(ParingActivity.class).setup().get();
        tap(paring.findViewById(R.id.btnPairing));
        waitFor("the flight/drive choice", () -> paring.findViewById(R.id.selectLayout).getVisibility() == View.VISIBLE);
        return paring;
    }

    @Test
    public void pairingFailsWithNoDroneAndPairsLaterWithAxisAndCameraResolution() throws Exception {
        // Camera mode 1 is stored before pairing, so the test can later expect the drone to be set
        // to 720 by 480.
        app.getSharedPreferences("petrone_setting", Context.MODE_PRIVATE).edit().putInt(app.getString(R.string.control_camera_mode), 1).commit();
        // With the link closed, the first pairing attempt must fail and show the help frame
        // instead of the choice.
        drone.closeLink();
        ParingActivity paring = Robolectric.buildActivity(ParingActivity.class).setup().get();
        tap(paring.findViewById(R.id.btnPairing));
        // The connecting layout must show as soon as the button is tapped, before the attempt has
        // ended.
        assertEquals(View.VISIBLE, paring.findViewById(R.id.connectingLayout).getVisibility());
        waitFor("the help", () -> paring.findViewById(R.id.frameHelp).getVisibility() == View.VISIBLE);
        assertFalse(NetworkManager.getInstance().isConnected());
        assertEquals(View.INVISIBLE, paring.findViewById(R.id.connectingLayout).getVisibility());
        assertEquals(View.INVISIBLE, paring.findViewById(R.id.selectLayout).getVisibility());
        tap(paring.findViewById(R.id.buttonHelpOK));
        assertEquals(View.INVISIBLE, paring.findViewById(R.id.frameHelp).getVisibility());

        drone.openLink();
        drone.absoluteAxis = true;
        // Zeroing the width lets the later wait see the resolution that pairing sends, not a value
        // left from before.
        drone.width = 0;
        long start = System.currentTimeMillis();
        tap(paring.findViewById(R.id.btnPairing));
        waitFor("the flight/drive choice", () -> paring.findViewById(R.id.selectLayout).getVisibility() == View.VISIBLE);
        // Pairing is expected to take at least 1.5 s, even against a drone that answers at once.
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertEquals(View.INVISIBLE, paring.findViewById(R.id.btnPairing).getVisibility());
        waitFor("the camera resolution", () -> drone.width == 720 && drone.height == 480);
        // the axis comes on the link and the resolution over http, so either may land first
        waitFor("the relative axis", () -> !drone.absoluteAxis);
    }

    @Test
    public void flightAndDriveSendTheirModeAndArmColourThenOpenTheLobby() {
        app.getSharedPreferences("petrone_setting", Context.MODE_PRIVATE).edit().putInt(app.getString(R.string.color_flight_arm), 0xFF102030)
                .putInt(app.getString(R.string.color_drive_arm), 0xFF405060).commit();
        // Each row holds the expected mode followed by the arm colour's red, green and blue bytes.
        // For example, the stored 0xFF102030 loses its alpha byte and splits into 0x10, 0x20 and
        // 0x30.
        int[][] expected = {{18, 0x10, 0x20, 0x30}, {33, 0x40, 0x50, 0x60}};
        int[] buttons = {R.id.btnFlight, R.id.btnDrive};
        // Each pass pairs anew, because choosing a mode finishes the pairing screen.
        for (int i = 0; i < 2; i++) {
            ParingActivity paring = pair();
            tap(paring.findViewById(buttons[i]));
            int[] mode = expected[i];
            waitFor("mode " + mode[0], () -> drone.mode == mode[0]);
            waitFor("the arm colour", () -> drone.armColor[0] == mode[1] && drone.armColor[1] == mode[2] && drone.armColor[2] == mode[3]);
            // Choosing a mode must start the lobby and finish the pairing screen.
            assertEquals(LobbyActivity.class.getName(), shadowOf(paring).getNextStartedActivity().getComponent().getClassName());
            assertTrue(paring.isFinishing());
        }
    }

    @Test
    public void statusFramesKeepDroneSettingInStep() {
        connect(33);
        // After a connect in mode 33, DroneSetting must report driving, not flight.
        assertFalse(DroneSetting.getInstance().isFlightMode());
        connect(18);
        NetworkManager.getInstance().sendTakeoff();
        // Take-off and flight are awaited in turn, with the app's status following what the drone
        // reports.
        waitFor("take-off", () -> DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusTakeOff);
        waitFor("flight", () -> DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusFlight);
        NetworkManager.getInstance().sendLanding();
        waitFor("landing", () -> DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusLanding);
    }

    @Test
    public void statusFramesInPiecesOrTooShortAndALinkReset() throws Exception {
        // The drone's own link is closed, and a server on the loopback address at
        // DroneStandIn.LINK_PORT accepts the app's connection instead, so the test writes raw
        // status bytes itself. The finally block reopens the drone's link.
        drone.closeLink();
        try (ServerSocket server = new ServerSocket(DroneStandIn.LINK_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            NetworkManager.getInstance().Connect();
            try (Socket link = server.accept()) {
                OutputStream out = link.getOutputStream();
                // a status too short to hold the fields is skipped
                out.write(new byte[]{4, '$', '1', 0, 0x12});
                // flight mode, flipping, upside down, in two pieces
                out.write(new byte[]{8, '$', '1', 0});
                out.flush();
                // The pause lets the reader take the first piece on its own, so the frame must be
                // kept until its remaining bytes arrive.
                TestSupport.idle(100);
                out.write(new byte[]{0x12, 0, 4, 1, 1});
                out.flush();
                waitFor("the status", () -> DroneSetting.getInstance().getFlightStatus() == DroneSetting.DroneFlightStatus.DroneFlightStatusFlip);
                assertTrue(DroneSetting.getInstance().isReverse());

                // The reader thread is read by reflection from NetworkManager's field named
                // socket, so the test can wait for it to end.
                Thread reader = ReflectionHelpers.getField(NetworkManager.getInstance(), "socket");
                // Linger on with a zero timeout makes close reset the connection instead of ending
                // it in order. The reader must survive this by stopping and marking the link down.
                link.setSoLinger(true, 0);
                link.close();
                waitFor("the reader to end", () -> !reader.isAlive());
                assertFalse(NetworkManager.getInstance().isConnected());
            }
        } finally {
            drone.openLink();
        }
    }

    @Test
    public void controlLoopSendsScaledSticksAndFlightCommands() {
        connect(18);
        // With up/down at 50 and yaw at 10, setLeftPos(100, -60) is expected as 100 at 10 percent,
        // which is 10, and -60 at 50 percent, which is -30, sent with its sign flipped as 30.
        SettingController.getInstance().getSpeed().flightUpDown = 50;
        SettingController.getInstance().getSpeed().flightYaw = 10;
        VRActivity vr = Robolectric.buildActivity(VRActivity.class).setup().get();
        GamepadController.getInstance().setLeftPos(100, -60);
        waitFor("scaled sticks", () -> drone.control[0] == 10 && drone.control[1] == 30);

        GamepadController.getInstance().buttonTakeoff();
        waitFor("take-off", () -> drone.flightStatus == DroneStandIn.FLIGHT_TAKEOFF);
        // After take-off the sent sticks are expected back at zero, although the left position was
        // not reset.
        waitFor("centred sticks", () -> drone.control[0] == 0 && drone.control[1] == 0);
        // A second take-off press lands only once the app sees the drone out of Ready, so the test
        // waits for that before pressing.
        waitFor("the drone's status", () -> DroneSetting.getInstance().getFlightStatus() != DroneSetting.DroneFlightStatus.DroneFlightStatusReady);
        GamepadController.getInstance().buttonTakeoff();
        waitFor("landing", () -> drone.flightStatus == DroneStandIn.FLIGHT_LANDING);
        GamepadController.getInstance().buttonEMStop();
        waitFor("emergency stop", () -> drone.flightStatus == DroneStandIn.FLIGHT_STOP);

        // Reconnecting in mode 33 switches to driving, where start and stop act on the drive
        // status instead.
        connect(33);
        NetworkManager.getInstance().sendDriveStart();
        waitFor("drive start", () -> drone.driveStatus == DroneStandIn.DRIVE_START);
        NetworkManager.getInstance().sendDriveStop();
        waitFor("drive stop", () -> drone.driveStatus == DroneStandIn.DRIVE_STOP);
        tap(vr.findViewById(R.id.buttonExit));
    }

    @Test
    public void settingsApplySendsAxisTrimAndArmColourPreviewLiveAndCancelRestores() {
        connect(18);
        // Zeroing the width lets the wait after apply see the value that apply sends.
        drone.width = 0;
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        tap(lobby.findViewById(R.id.btnSetting));
        // Picks the SD camera button, which apply is expected to turn into a width of 720.
        tap(lobby.findViewById(R.id.settingc_button_camera_sd));
        // One step left moves the flight up/down trim from its centre of 50 to 49, while trim slot
        // 4 is expected to stay at 50.
        stepLeft(lobby.findViewById(R.id.seek_trim_flight_updown));
        // Child 2 is the green bar, because ViewPanelRGB adds the title first, then red, green and
        // blue.
        SeekBar green = (SeekBar) ((ViewPanelRGB) lobby.findViewById(R.id.colorPanel)).getChildAt(2);
        stepRight(green);
        // Moving a colour bar sends the colour to the drone at once, before apply.
        waitFor("the colour preview", () -> drone.armColor[0] == 255 && drone.armColor[1] == green.getProgress());
        // Setting absoluteAxis here lets the assert after apply show that apply itself sends the
        // relative axis.
        drone.absoluteAxis = true;

        tap(lobby.findViewById(R.id.setting_button_apply));
        waitFor("the trim", () -> drone.trim[0] == 49 && drone.trim[4] == 50);
        assertFalse(drone.absoluteAxis);
        waitFor("the camera resolution", () -> drone.width == 720);

        tap(lobby.findViewById(R.id.btnSetting));
        // wait out the apply's progress overlay
        waitFor("the overlay", () -> lobby.findViewById(R.id.connectingLayout).getVisibility() == View.INVISIBLE);
        // Child 3 is the blue bar.
        SeekBar blue = (SeekBar) ((ViewPanelRGB) lobby.findViewById(R.id.colorPanel)).getChildAt(3);
        stepRight(blue);
        waitFor("the colour preview", () -> drone.armColor[2] == blue.getProgress());
        // Cancel must send the stored colour again: green as applied before, and blue back at 0.
        tap(lobby.findViewById(R.id.setting_button_cancel));
        waitFor("the stored colour", () -> drone.armColor[1] == green.getProgress() && drone.armColor[2] == 0);
    }
}
