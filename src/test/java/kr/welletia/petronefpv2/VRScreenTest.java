/*
 * Tests the VR screen against the local drone from TestSupport. That drone is created once and
 * shared, so frame sizes set on it and control values read from it are the same ones the app talks
 * to. Each test opens the pairing screen first, and tearDown drops the link, the video and the
 * sticks so the next test starts disconnected. Helpers wait until both image views show the exact
 * bitmap VideoController decodes into. Photos are found in the content resolver's recorded inserts
 * and recordings in the public Pictures directory. Waits combine real sleep with looper time,
 * because frames arrive over sockets outside the main looper.
 */
package kr.welletia.petronefpv2;

import static kr.welletia.petronefpv2.TestSupport.tap;
import static kr.welletia.petronefpv2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import drone.DroneStandIn;
import kr.welletia.common.controller.SettingController;
import kr.welletia.common.controller.VideoController;

/** The VR screen with the camera of the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VRScreenTest {
    /**
     * Tests set width and height on it and read its control array to see what the app sent.
     */
    private DroneStandIn drone;

    @Before
    public void setUp() throws Exception {
        // drone() is synchronized and opens the link and camera only on its first call; later
        // tests get the same instance.
        drone = TestSupport.drone();
        TestSupport.startApp();
    }

    @After
    public void tearDown() {
        // Stops the link and video and centres both sticks, so control values from one test cannot
        // reach the next.
        TestSupport.disconnect();
    }

    static VRActivity openWithVideo() {
        return showsVideo(Robolectric.buildActivity(VRActivity.class).setup().get());
    }

    static VRActivity showsVideo(VRActivity vr) {
        // A hidden connecting text is not enough on its own; both halves must also hold the
        // current frame bitmap.
        waitFor("the video", () -> vr.findViewById(R.id.txtConnecting).getVisibility() == View.INVISIBLE
                && shows(vr.findViewById(R.id.viewLeft)) && shows(vr.findViewById(R.id.viewRight)));
        return vr;
    }

    static boolean shows(ImageView view) {
        // The identity comparison requires the view to show the very bitmap object the controller
        // writes frames into, not a copy of it.
        return view.getVisibility() == View.VISIBLE && view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() == VideoController.getInstance().bitmapFPV;
    }

    static List<ShadowContentResolver.InsertStatement> photos() {
        // Robolectric records inserts instead of storing them, and the list grows with each insert
        // during a test.
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
    }

    static void exit(VRActivity vr) {
        tap(vr.findViewById(R.id.buttonExit));
    }

    @Test
    public void showsConnectingThenTheLiveVideoInBothHalves() {
        // Set before the screen opens, so the first frames arrive at 480 by 320 and the decoded
        // bitmap takes that size.
        drone.width = 480;
        drone.height = 320;
        VRActivity vr = Robolectric.buildActivity(VRActivity.class).setup().get();
        // Before the first frame arrives, the connecting text shows and the record buttons stay
        // hidden.
        assertEquals(View.VISIBLE, vr.findViewById(R.id.txtConnecting).getVisibility());
        assertEquals(View.INVISIBLE, vr.findViewById(R.id.buttonRecord1).getVisibility());
        showsVideo(vr);
        for (int id : new int[]{R.id.buttonRecord1, R.id.buttonPhoto1, R.id.buttonRecord2, R.id.buttonPhoto2}) {
            assertEquals(View.VISIBLE, vr.findViewById(id).getVisibility());
        }
        Bitmap frame = VideoController.getInstance().bitmapFPV;
        assertEquals(480, frame.getWidth());
        assertEquals(320, frame.getHeight());
        // a completed connection shows the right half again in VR
        vr.findViewById(R.id.viewRight).setVisibility(View.INVISIBLE);
        // Called directly; the short idle lets the UI work it posts run before the right half is
        // checked.
        vr.connectionCompleteFPV();
        TestSupport.idle(20);
        assertTrue(shows(vr.findViewById(R.id.viewRight)));
        exit(vr);
    }

    @Test
    public void fpvShowsOneFullWidthViewAndVrTwoHalves() {
        VRActivity vr = openWithVideo();
        ImageView left = vr.findViewById(R.id.viewLeft);
        ImageView right = vr.findViewById(R.id.viewRight);

        // In FPV the right view is hidden with weight 0 and the left stretches to full width with
        // weight 1 and FIT_XY; the second half's buttons hide too.
        tap(vr.findViewById(R.id.button2FPV));
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(0, ((LinearLayout.LayoutParams) right.getLayoutParams()).weight, 0);
        assertEquals(1, ((LinearLayout.LayoutParams) left.getLayoutParams()).weight, 0);
        assertEquals(ImageView.ScaleType.FIT_XY, left.getScaleType());
        assertEquals(View.INVISIBLE, vr.findViewById(R.id.buttonRecord2).getVisibility());
        assertEquals(View.VISIBLE, vr.findViewById(R.id.button2VR).getVisibility());

        // Back in VR, the right half shows the frame again with weight 0.5, and the left switches
        // to FIT_CENTER.
        tap(vr.findViewById(R.id.button2VR));
        assertTrue(shows(right));
        assertEquals(0.5f, ((LinearLayout.LayoutParams) right.getLayoutParams()).weight, 0);
        assertEquals(ImageView.ScaleType.FIT_CENTER, left.getScaleType());
        assertEquals(View.VISIBLE, vr.findViewById(R.id.buttonPhoto2).getVisibility());
        assertEquals(View.VISIBLE, vr.findViewById(R.id.button2FPV).getVisibility());
        exit(vr);
    }

    @Test
    public void photoButtonsAndKeySaveTheFrameAsPngAndRegisterIt() {
        VRActivity vr = openWithVideo();
        // One photo comes from the second photo button and one from the K key on key-up, so two
        // inserts are expected.
        tap(vr.findViewById(R.id.buttonPhoto2));
        vr.onKeyUp(KeyEvent.KEYCODE_K, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_K));
        TestSupport.idle(20);

        assertEquals(2, photos().size());
        for (ShadowContentResolver.InsertStatement photo : photos()) {
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.getUri());
            ContentValues values = photo.getContentValues();
            assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
            // The DATA column holds the file path, and decoding that file must give the drone's
            // full frame width.
            String path = values.getAsString(MediaStore.MediaColumns.DATA);
            assertTrue(path.endsWith(".png"));
            assertEquals(drone.width, BitmapFactory.decodeFile(path).getWidth());
        }
        // Taking a photo does not leave the photo button selected.
        assertFalse(vr.findViewById(R.id.buttonPhoto1).isSelected());
        exit(vr);
    }

    @Test
    public void recordTogglesAndTheFileHoldsTheFramesBetween() throws Exception {
        VRActivity vr = openWithVideo();
        // Tapping the first record button selects both record buttons, so the two halves share one
        // recording state.
        tap(vr.findViewById(R.id.buttonRecord1));
        assertTrue(vr.findViewById(R.id.buttonRecord1).isSelected());
        assertTrue(vr.findViewById(R.id.buttonRecord2).isSelected());
        TestSupport.idle(1000);
        vr.onKeyUp(KeyEvent.KEYCODE_I, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
        TestSupport.idle(20);
        assertFalse(vr.findViewById(R.id.buttonRecord1).isSelected());

        // Exactly one .mjpg file means one start and one stop produced a single recording.
        File[] records = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.endsWith(".mjpg"));
        assertEquals(1, records.length);
        byte[] data = Files.readAllBytes(records[0].toPath());
        int frames = 0;
        // Counts JPEG start-of-image markers, FF D8 followed by the FF of the next marker; the
        // bound i + 2 < length keeps all three reads inside the array.
        for (int i = 0; i + 2 < data.length; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8 && (data[i + 2] & 0xFF) == 0xFF) {
                frames++;
            }
        }
        // about 10 frames a second for one second
        assertTrue("frames: " + frames, frames >= 5 && frames <= 15);
        // An unchanged length after another 300 ms shows that writing stopped when recording
        // ended.
        long size = records[0].length();
        TestSupport.idle(300);
        assertEquals(size, records[0].length());
        exit(vr);
    }

    @Test
    public void exitStopsControlAndVideoAndReopeningReconnects() {
        // connect sends this mode and waits for the drone's ready status, flight or drive
        // depending on whether the mode is below DroneModeDrive.
        TestSupport.connect(18);
        // With flightUpDown at 100, a left stick of -60 is expected to reach the drone as 60 in
        // control[1].
        SettingController.getInstance().getSpeed().flightUpDown = 100;
        VRActivity vr = openWithVideo();
        exit(vr);
        // A second exit on a screen that is already finishing must not throw.
        exit(vr);
        assertTrue(vr.isFinishing());
        assertFalse(VideoController.getInstance().isConnected());

        // After exit, moving the stick must leave the drone's value at 0, which shows control
        // stopped.
        GamepadController.getInstance().setLeftPos(0, -60);
        TestSupport.idle(300);
        assertEquals(0, drone.control[1]);

        VRActivity again = openWithVideo();
        // A new screen starts sending control again, so the same stick now reaches the drone.
        waitFor("control from the new screen", () -> drone.control[1] == 60);
        exit(again);
    }

    @Test
    public void closedBeforeTheVideoComesTheScreenStopsControlAndRetries() {
        TestSupport.connect(18);
        // Set up without waiting for video, so the screen is closed while it is still connecting.
        ActivityController<VRActivity> screen = Robolectric.buildActivity(VRActivity.class).setup();
        // The drone reporting 0 means centred sticks are being sent from this screen.
        waitFor("control", () -> drone.control[1] == 0);
        // Runs the lifecycle to destroy before any video arrives.
        screen.pause().stop().destroy();

        GamepadController.getInstance().setLeftPos(0, -60);
        // 3500 ms of real and looper time without the stick reaching the drone shows that control
        // stopped; the connecting text still shows because no video ever replaced it.
        TestSupport.idle(3500);
        assertEquals(0, drone.control[1]);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.txtConnecting).getVisibility());
    }
}
