/*
 * Robolectric tests drive MainActivity through its lifecycle and taps and check the torch, button
 * image, sounds, SOS switch, battery display, no-flash dialog, ad calls and the IncomingCall
 * pulse. Before each test, setUp clears MainActivity's static isStarted and camera fields and
 * fakes a device with a flash and a camera "0". It also logs every torch change that CameraManager
 * reports and collects each MediaPlayer shadow as it is created. Helpers run the main looper, read
 * which drawable resource an ImageView shows, and wait for or rule out SOS pulses from another
 * thread. Another helper sets SDK_INT to 22 for a block, so the code takes its
 * android.hardware.Camera path.
 */
package com.tellevex.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static because Robolectric, not the test, creates the shadow instances that write to it. The
     * list outlives a single test, so the ad test clears it first, and entry order lets that test
     * assert the call sequence.
     */
    static final List<String> adCalls = new ArrayList<>();

    /** Records the calls that reach the ad stand-in. */
    @Implements(AdView.class)
    public static class RecordingAdView extends ShadowView {
        @Implementation protected void loadAd(AdRequest request) { adCalls.add("loadAd"); }
        @Implementation protected void pause() { adCalls.add("pause"); }
        @Implementation protected void resume() { adCalls.add("resume"); }
        @Implementation protected void destroy() { adCalls.add("destroy"); }
    }

    /**
     * Records initialize so the ad test can check that it comes before loadAd.
     */
    @Implements(MobileAds.class)
    public static class RecordingMobileAds {
        @Implementation
        protected static void initialize(Context context, String applicationCode) { adCalls.add("initialize"); }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow is used to add and remove camera "0" and to read that camera's torch mode.
     */
    private final CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    /** Every torch change, in order; pulses come from the SOS timer's thread. */
    private final List<Boolean> torch = new CopyOnWriteArrayList<>();
    /**
     * Filled by the create listener in creation order, so index 0 is the first sound the activity
     * made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // These static fields outlive an activity and survive between tests in the same JVM, so
        // they are reset to keep one test's torch state from leaking into the next.
        MainActivity.isStarted = false;
        MainActivity.camera = null;
        // Without this feature the activity shows the no-flash dialog instead, as the test that
        // turns it off checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The log keeps every state change, not just the last one, so tests can see an on-then-off
        // pulse that ends dark.
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);
        // Gives every data source a 100 ms duration and no preparation delay, so players built
        // from raw resources can be created and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Runs only main-looper tasks that are already due; it does not advance the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Yields the resource id the current drawable was built from, for comparison with R.drawable
     * constants.
     */
    private static int shownId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Waits up to a second for the torch log to hold a pulse. */
    private void awaitPulse() throws InterruptedException {
        // SOS pulses come from a timer thread, so idle() cannot flush them; this polls every 10
        // ms, at most 100 times.
        for (int i = 0; i < 100 && !torch.contains(true); i++) Thread.sleep(10);
        assertTrue(torch.contains(true));
    }

    /**
     * The first sleep lets a pulse already in progress finish. The log must then stay the same
     * size for 450 ms, and the torch must be left off.
     */
    private void assertNoMorePulses() throws InterruptedException {
        Thread.sleep(300);
        int seen = torch.size();
        Thread.sleep(450);
        assertEquals(seen, torch.size());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    /** Runs body with Build.VERSION.SDK_INT at 22, so the code takes its android.hardware.Camera path. */
    private static void beforeMarshmallow(Runnable body) {
        // The finally block restores SDK_INT to the fixed value VANILLA_ICE_CREAM even if an
        // assertion in body fails, so later tests are not left on the old path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            body.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void tapsSwitchTheTorchWithImageSoundAndSosLock() {
        // setup() runs create, start and resume. At that point the torch is already lit, the on
        // image is shown, SOS is locked and the turn sound has started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageButton button = main.findViewById(R.id.btnOnOff);
        idle();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.on, shownId(button));
        assertFalse(main.sosswitch.isClickable());
        assertEquals(R.raw.turn, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        button.performClick();
        idle();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.off, shownId(button));
        assertTrue(main.sosswitch.isClickable());
        // The second tap created a second player.
        assertEquals(2, players.size());
    }

    @Test
    public void beforeMarshmallowTheTorchRunsThroughTheCameraPreview() {
        // Camera "0" is removed from CameraManager so this test sees only the effects of the
        // android.hardware.Camera path.
        shadowOf(cameras).removeCamera("0");
        // The activity is created at the current SDK; only the taps below run with SDK_INT 22.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        beforeMarshmallow(() -> {
            // The first tap leaves a camera in MainActivity.camera that is previewing in torch
            // flash mode, and SOS is locked.
            main.findViewById(R.id.btnOnOff).performClick();
            Camera camera = MainActivity.camera;
            assertTrue(shadowOf(camera).isPreviewing());
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
            assertFalse(main.sosswitch.isClickable());

            // The second tap sets flash off, releases the camera and clears the static field. The
            // local variable keeps the camera so it can still be inspected.
            main.findViewById(R.id.btnOnOff).performClick();
            assertTrue(shadowOf(camera).isReleased());
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
            assertNull(MainActivity.camera);
            assertTrue(main.sosswitch.isClickable());
        });
    }

    @Test
    public void sosPulsesWhileCheckedAndUncheckingRestoresTheButton() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageButton button = main.findViewById(R.id.btnOnOff);
        // This tap turns off the torch lit at startup, and the log is then cleared so that only
        // SOS pulses count.
        button.performClick();
        torch.clear();

        // Checking SOS locks the main button and shows its on image for as long as the pulses run.
        main.sosswitch.performClick();
        idle();
        assertFalse(button.isClickable());
        assertEquals(R.drawable.on, shownId(button));
        assertEquals(main.getString(R.string.sosswitchon), main.sosswitch.getText().toString());
        awaitPulse();

        // Unchecking unlocks the button, restores the off image and text, and must stop the
        // pulses.
        main.sosswitch.performClick();
        idle();
        assertTrue(button.isClickable());
        assertEquals(R.drawable.off, shownId(button));
        assertEquals(main.getString(R.string.sosswitchoff), main.sosswitch.getText().toString());
        assertNoMorePulses();

        // A tap within 500 ms of unchecking keeps the torch on.
        button.performClick();
        // Advances the main-looper clock by 500 ms and runs every task due in that window; the
        // torch and the on image must still be there afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.on, shownId(button));
    }

    /**
     * Only the level and plugged extras are set. Plugged 0 means no power source, and nonzero
     * values such as 1 (AC) and 2 (USB) mean plugged in.
     */
    private Intent battery(int level, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void batteryLevelShowsFromStartToStop() {
        // The sticky broadcast is delivered when the receiver registers, so 42% shows with no
        // later broadcast; 42 falls in the 41 to 50 band, battery4.
        app.sendStickyBroadcast(battery(42, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView info = controller.get().findViewById(R.id.batteryinfo);
        ImageView icon = controller.get().findViewById(R.id.batteryico);
        idle();
        assertEquals("42%", info.getText().toString());
        assertEquals(R.drawable.battery4, shownId(icon));

        // After pause and stop, the 100% broadcast must leave the text at 42%, so the display is
        // not updated while stopped.
        controller.pause().stop();
        app.sendBroadcast(battery(100, 0));
        idle();
        assertEquals("42%", info.getText().toString());
    }

    @Test
    public void batteryBandsAndTheirEdgesWithPluggedWinning() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView icon = main.findViewById(R.id.batteryico);
        // Each row is {level, plugged, expected drawable}, and pairs mark both ends of a band: 16
        // and 30 both give battery2. Row 101 shows values above 100 still give full. The last two
        // rows show that a nonzero plugged value gives batterypower even at 0 and 100.
        int[][] cases = {
                {0, 0, R.drawable.batteryempty}, {1, 0, R.drawable.batteryempty},
                {2, 0, R.drawable.batteryempty2}, {5, 0, R.drawable.batteryempty2},
                {6, 0, R.drawable.battery1}, {15, 0, R.drawable.battery1},
                {16, 0, R.drawable.battery2}, {30, 0, R.drawable.battery2},
                {31, 0, R.drawable.battery3}, {40, 0, R.drawable.battery3},
                {41, 0, R.drawable.battery4}, {50, 0, R.drawable.battery4},
                {51, 0, R.drawable.battery5}, {70, 0, R.drawable.battery5},
                {71, 0, R.drawable.battery6}, {80, 0, R.drawable.battery6},
                {81, 0, R.drawable.battery7}, {99, 0, R.drawable.battery7},
                {100, 0, R.drawable.batteryfull}, {101, 0, R.drawable.batteryfull},
                {0, 1, R.drawable.batterypower}, {100, 2, R.drawable.batterypower},
        };
        for (int[] c : cases) {
            app.sendBroadcast(battery(c[0], c[1]));
            idle();
            assertEquals("level " + c[0] + " plugged " + c[1], c[2], shownId(icon));
        }
        // The last broadcast was level 100 with plugged 2, so the text follows the level even
        // while the device is plugged in.
        assertEquals("100%", ((TextView) main.findViewById(R.id.batteryinfo)).getText().toString());
    }

    @Test
    public void withoutFlashADialogShowsAndTheButtonHasNoHandler() {
        // Overrides setUp's flash feature before the activity is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashActivityTest.assertWarningShows(main, R.string.flashnotfound);
        assertFalse(main.findViewById(R.id.btnOnOff).hasOnClickListeners());
    }

    /**
     * instrumentedPackages makes Robolectric instrument the ads package, which the shadows need in
     * order to take effect on its classes.
     */
    @Test
    @Config(shadows = {RecordingAdView.class, RecordingMobileAds.class},
            instrumentedPackages = "com.google.android.gms.ads")
    public void theBannerIsLoadedAndFollowsTheActivity() {
        adCalls.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(controller.get().findViewById(R.id.adView) instanceof AdView);
        controller.pause().stop().destroy();
        // The expected order is initialize and loadAd during creation, then resume, then pause and
        // destroy as the lifecycle ends.
        assertArrayEquals(new String[]{"initialize", "loadAd", "resume", "pause", "destroy"}, adCalls.toArray());
    }

    @Test
    public void closingTurnsTheTorchOffAndStopsARunningSos() throws InterruptedException {
        // Closing must turn off the torch that startup lit and clear isStarted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(MainActivity.isStarted);

        // On a second run, a tap turns off the startup torch, SOS is started, and the test waits
        // for a pulse before closing the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.btnOnOff).performClick();
        controller.get().sosswitch.performClick();
        awaitPulse();
        controller.pause().stop().destroy();
        // Closing unchecks the switch, and no pulse follows.
        assertFalse(controller.get().sosswitch.isChecked());
        assertNoMorePulses();
    }

    @Test
    public void incomingCallIsADeclaredReceiverWhosePulseIsLitUnlessCalling() throws Exception {
        // Looks the component up through the package manager to confirm that the manifest declares
        // IncomingCall as a receiver.
        assertEquals(IncomingCall.class.getName(),
                app.getPackageManager().getReceiverInfo(new ComponentName(app, IncomingCall.class), 0).name);
        // The receiver is built directly and its fields are set by hand, with no broadcast
        // involved.
        IncomingCall call = new IncomingCall();
        call.mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        torch.clear();
        call.lightSOS();
        // One pulse logs on and then off.
        assertEquals(Arrays.asList(true, false), torch);

        torch.clear();
        // With calling set to true, the pulse logs off twice, so the torch never lights.
        call.calling = true;
        call.lightSOS();
        assertEquals(Arrays.asList(false, false), torch);
    }

    @Test
    public void beforeMarshmallowIncomingCallPulsesTheCameraThatCameraConfOpened() {
        IncomingCall call = new IncomingCall();
        call.mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        beforeMarshmallow(() -> {
            // At SDK 22, cameraConf opens a camera into MainActivity.camera. The pulse must then
            // stop its preview, set flash off, release it and clear the field.
            call.mainActivity.cameraConf();
            Camera camera = MainActivity.camera;
            call.lightSOS();
            assertTrue(shadowOf(camera).isReleased());
            assertFalse(shadowOf(camera).isPreviewing());
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
            assertNull(MainActivity.camera);
        });
    }
}
