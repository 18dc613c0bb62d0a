/*
 * Drives the splash, pairing, lobby and settings screens under Robolectric, then checks what they
 * show, which screen they start and what they store. Before each test, setUp opens the pairing
 * screen, which loads the "petrone_setting" preferences into the SettingController singleton.
 * Tests either change controller fields directly or tap real views, then read the preferences file
 * and the controller back to see what Apply, Default and Cancel did. Main-looper time moves only
 * when a test idles it, so delayed screen work runs only at those points.
 */
package kr.welletia.petronefpv2;

import static kr.welletia.petronefpv2.TestSupport.tap;
import static kr.welletia.petronefpv2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import kr.welletia.common.controller.SettingController;
import kr.welletia.common.view.ViewPanelRGB;
import kr.welletia.common.view.ViewPetroneControl;
import kr.welletia.common.view.ViewPetroneSetting;
import kr.welletia.common.view.ViewPetroneTrim;

/** Splash, pairing screen, lobby and the settings panel. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application, used both for string-resource keys and for the preferences
     * file.
     */
    private Context app;
    /**
     * The same file the app reads and writes its settings to, opened here so tests can seed it
     * before pairing and inspect it after Apply.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The name has to match the app's own file; otherwise seeded values would never be loaded
        // and stored ones would never be found here.
        preferences = app.getSharedPreferences("petrone_setting", Context.MODE_PRIVATE);
        // Grants the permissions and builds the pairing screen, so the controller holds the loaded
        // settings before any test body runs.
        TestSupport.startApp();
        // Set before any lobby or VR screen is built, so each test starts in flight FPV mode
        // whatever an earlier test left in the DroneSetting singleton.
        DroneSetting.getInstance().setDroneMode(DroneSetting.DroneModeFlightFPV);
    }

    @Test
    public void splashPlaysTheIntroAndItsEndOpensPairing() {
        // setup() runs create, start and resume, so the splash schedules its delayed work; none of
        // it runs until the main looper is idled.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        VideoView intro = splash.findViewById(R.id.intro);
        // Confirms the intro clip is packaged as a raw resource, since the video path checked
        // below points at it by numeric id.
        assertNotNull(app.getResources().openRawResource(R.raw.intro));

        // The logo is still visible at 1900 ms and hidden after 100 ms more, which fixes its
        // switch between 1900 and 2000 ms after setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.frameLogo).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.frameLogo).getVisibility());
        // The URI is built from the package name and the numeric resource id, not the resource's
        // name.
        assertEquals("android.resource://kr.welletia.petronefpv2/raw/" + R.raw.intro, shadowOf(intro).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(intro).getCurrentVideoState());

        // Robolectric plays no video, so the end of the intro is simulated by calling the
        // completion listener with a null MediaPlayer; the listener must therefore not use its
        // argument.
        shadowOf(intro).getOnCompletionListener().onCompletion(null);
        assertEquals(ParingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void oneTouchOnTheIntroOpensPairingOnce() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances past the 2000 ms logo delay so the intro is already playing when it is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        VideoView intro = splash.findViewById(R.id.intro);
        // The tap sends both a DOWN and an UP event at (1, 1) and then idles the looper.
        tap(intro);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(intro).getCurrentVideoState());
        // The first call takes the single started intent from the queue.
        assertEquals(ParingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A second, empty result proves that the DOWN and UP of one touch started pairing only
        // once.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pairingLoadsTheStoredSettings() {
        // commit() writes synchronously, so the values are in the file before ParingActivity reads
        // it; keys come from the same string resources the app uses.
        preferences.edit().putInt(app.getString(R.string.control_camera_mode), 1)
                .putInt(app.getString(R.string.speed_flight_yaw), 33)
                .putInt(app.getString(R.string.trim_drive_leftright), 44)
                .putInt(app.getString(R.string.color_drive_eye), 0xFF112233)
                .putInt(app.getString(R.string.color_drive_arm), 0xFF00FF00).commit();
        // Building the pairing screen is what loads the stored values into the SettingController
        // singleton.
        ParingActivity paring = Robolectric.buildActivity(ParingActivity.class).setup().get();

        SettingController settings = SettingController.getInstance();
        assertEquals(1, settings.getControl().cameraMode);
        assertEquals(33, settings.getSpeed().flightYaw);
        assertEquals(44, settings.getTrim().driveLeftRight);
        // Colours are stored as ARGB ints, and toInt() must return exactly the stored int.
        assertEquals(0xFF00FF00, settings.getColor().driveArm.toInt());
        assertEquals(0xFF112233, settings.getColor().driveEye.toInt());
        // keys that are not stored fall back to the defaults
        assertEquals(80, settings.getSpeed().flightUpDown);
        // Help and select overlays both start hidden on a fresh pairing screen.
        assertEquals(View.INVISIBLE, paring.findViewById(R.id.frameHelp).getVisibility());
        assertEquals(View.INVISIBLE, paring.findViewById(R.id.selectLayout).getVisibility());
    }

    @Test
    public void lobbyOpensSettingsFilledInAndVrOnlyWhileTheyAreClosed() {
        // The value goes into the controller, not the preferences, so reading 33 on the seek bar
        // shows the panel is filled from the controller when it opens.
        SettingController.getInstance().getSpeed().flightYaw = 33;
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        View settings = lobby.findViewById(R.id.frameSetting);

        tap(lobby.findViewById(R.id.btnSetting));
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(33, ((SeekBar) lobby.findViewById(R.id.seek_speed_flight_yaw)).getProgress());
        // While the settings panel is open, the VR button starts nothing.
        tap(lobby.findViewById(R.id.btnVR));
        assertNull(shadowOf(lobby).getNextStartedActivity());

        tap(lobby.findViewById(R.id.setting_button_cancel));
        assertEquals(View.INVISIBLE, settings.getVisibility());
        tap(lobby.findViewById(R.id.btnVR));
        assertEquals(VRActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
        // The connecting overlay appears as VR starts; waitFor then idles in 20 ms steps for up to
        // 10 s until the overlay hides again.
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.connectingLayout).getVisibility());
        waitFor("the progress overlay to close", () -> lobby.findViewById(R.id.connectingLayout).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void settingsTabsSwitchPanels() {
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        tap(lobby.findViewById(R.id.btnSetting));
        // tabs[i] and panels[i] belong together by index.
        int[] tabs = {R.id.setting_button_control, R.id.setting_button_speed, R.id.setting_button_trim, R.id.setting_button_color};
        int[] panels = {R.id.viewPetroneControl, R.id.viewPetroneSpeed, R.id.viewPetroneTrim, R.id.viewPetroneColor};
        // Visiting tabs 1, 2, 3 and then 0 means every tap moves away from a different tab. After
        // each tap, all four panels and tabs are checked, so exactly one panel is visible and one
        // tab selected.
        for (int shown : new int[]{1, 2, 3, 0}) {
            tap(lobby.findViewById(tabs[shown]));
            for (int i = 0; i < panels.length; i++) {
                assertEquals(i == shown ? View.VISIBLE : View.INVISIBLE, lobby.findViewById(panels[i]).getVisibility());
                assertEquals(i == shown, lobby.findViewById(tabs[i]).isSelected());
            }
        }
    }

    @Test
    public void appliedEditsOfEveryTabAreStoredAndLoadBack() {
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        tap(lobby.findViewById(R.id.btnSetting));
        View apply = lobby.findViewById(R.id.setting_button_apply);
        // Apply stays disabled until some setting is edited.
        assertFalse(apply.isEnabled());

        // The third drive-mode button is stored below as 2.
        tap(lobby.findViewById(R.id.settingc_button_drive_mode3));
        // The HD camera button is stored as camera mode 0. The same mapping appears later, where
        // cameraMode 0 selects the HD button and the default, 2, selects VGA.
        tap(lobby.findViewById(R.id.settingc_button_camera_hd));
        assertTrue(apply.isEnabled());
        // One key step from the defaults, 80 for speed and 50 for trim, is why the check below
        // expects yaw above 80 and wheel below 50.
        stepRight(lobby.findViewById(R.id.seek_speed_flight_yaw));
        stepLeft(lobby.findViewById(R.id.seek_trim_drive_leftright));
        int yaw = ((SeekBar) lobby.findViewById(R.id.seek_speed_flight_yaw)).getProgress();
        int wheel = ((SeekBar) lobby.findViewById(R.id.seek_trim_drive_leftright)).getProgress();
        assertTrue(yaw > 80 && wheel < 50);
        // Child 2 of the RGB panel is the bar whose progress is stored in bits 8 to 15 of the arm
        // colour, as the shift and mask below check.
        ViewPanelRGB rgb = lobby.findViewById(R.id.colorPanel);
        stepRight(rgb.getChildAt(2));
        int green = ((SeekBar) rgb.getChildAt(2)).getProgress();

        // Apply disables itself, closes the panel and writes every tab's values to the
        // preferences.
        tap(apply);
        assertFalse(apply.isEnabled());
        assertEquals(View.INVISIBLE, lobby.findViewById(R.id.frameSetting).getVisibility());
        assertEquals(2, preferences.getInt(app.getString(R.string.control_drive_control_mode), -1));
        assertEquals(0, preferences.getInt(app.getString(R.string.control_camera_mode), -1));
        assertEquals(yaw, preferences.getInt(app.getString(R.string.speed_flight_yaw), -1));
        assertEquals(wheel, preferences.getInt(app.getString(R.string.trim_drive_leftright), -1));
        // the arm colour has its own key and leaves the eye colour as it was
        assertEquals(green, (preferences.getInt(app.getString(R.string.color_flight_arm), 0) >> 8) & 0xFF);
        assertEquals(0xFFFF0000, preferences.getInt(app.getString(R.string.color_flight_eye), 0));

        // the pairing screen loads them back, and a new panel shows them
        SettingController.getInstance().getSpeed().init();
        SettingController.getInstance().getColor().init();
        // Speed and colour were just reset with init(), so the yaw and green values read after
        // this pairing screen can only have come from the stored preferences.
        Robolectric.buildActivity(ParingActivity.class).setup();
        assertEquals(yaw, SettingController.getInstance().getSpeed().flightYaw);
        assertEquals(green, SettingController.getInstance().getColor().flightArm.green);
        // A new lobby builds its panel from the reloaded controller, so the stored drive mode and
        // trim show up as selected and as progress.
        LobbyActivity next = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        tap(next.findViewById(R.id.btnSetting));
        assertTrue(next.findViewById(R.id.settingc_button_drive_mode3).isSelected());
        assertEquals(wheel, ((SeekBar) next.findViewById(R.id.seek_trim_drive_leftright)).getProgress());
    }

    @Test
    public void defaultResetsEveryTabAndCancelStoresNothing() {
        // Non-default controller values, set before the lobby exists, let the test tell Default's
        // panel values apart from the controller's.
        SettingController.getInstance().getTrim().flightTurn = 10;
        SettingController.getInstance().getSpeed().driveLeftRight = 20;
        SettingController.getInstance().getControl().cameraMode = 0;
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        tap(lobby.findViewById(R.id.btnSetting));

        // Default resets only the panel's views: trim 50, speed 80, VGA camera and 255 on colour
        // bar 1.
        tap(lobby.findViewById(R.id.setting_button_default));
        assertEquals(50, ((SeekBar) lobby.findViewById(R.id.seek_trim_flight_turn)).getProgress());
        assertEquals(80, ((SeekBar) lobby.findViewById(R.id.seek_speed_drive_leftright)).getProgress());
        assertTrue(lobby.findViewById(R.id.settingc_button_camera_vga).isSelected());
        ViewPanelRGB rgb = lobby.findViewById(R.id.colorPanel);
        assertEquals(255, ((SeekBar) rgb.getChildAt(1)).getProgress());

        // Cancel throws the panel values away: the controller keeps 10 and 20, and no trim key is
        // written.
        tap(lobby.findViewById(R.id.setting_button_cancel));
        assertEquals(View.INVISIBLE, lobby.findViewById(R.id.frameSetting).getVisibility());
        assertEquals(10, SettingController.getInstance().getTrim().flightTurn);
        assertEquals(20, SettingController.getInstance().getSpeed().driveLeftRight);
        assertFalse(preferences.contains(app.getString(R.string.trim_flight_turn)));
    }

    @Test
    public void panelsBuiltInCodeReloadResetAndApply() {
        // The panels are built with the application context instead of being inflated in an
        // activity; each one fills its views from the controller in its constructor, so trim shows
        // 10 and cameraMode 0 selects HD.
        SettingController.getInstance().getTrim().flightTurn = 10;
        SettingController.getInstance().getControl().cameraMode = 0;
        ViewPetroneControl control = new ViewPetroneControl(app);
        ViewPetroneTrim trim = new ViewPetroneTrim(app);
        // Only the trim panel gets the controller as its listener, yet the control panel's applied
        // default still reaches cameraMode.
        trim.setPetroneTrimListener(SettingController.getInstance());
        assertEquals(10, ((SeekBar) trim.findViewById(R.id.seek_trim_flight_turn)).getProgress());
        assertTrue(control.findViewById(R.id.settingc_button_camera_hd).isSelected());
        // This settings view has no assertion; it only has to build and reload without throwing
        // outside an activity.
        new ViewPetroneSetting(app).onReloadUI();

        // Reload, then Default, then Apply leaves trim flightTurn at 50 and cameraMode at 2.
        control.onReloadUI();
        control.onDefault();
        trim.onDefault();
        control.onApply();
        trim.onApply();
        assertEquals(50, SettingController.getInstance().getTrim().flightTurn);
        assertEquals(2, SettingController.getInstance().getControl().cameraMode);
    }

    /** The user moves a bar one step with the keys. */
    static void stepRight(View bar) {
        // onKeyDown is called on the bar directly, with no focus or dispatch, so progress moves by
        // exactly one key increment.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    /**
     * The same as stepRight, lowering the progress by one key increment.
     */
    static void stepLeft(View bar) {
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    }
}
