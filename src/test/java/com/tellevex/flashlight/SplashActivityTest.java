/*
 * Robolectric tests cover SplashActivity's camera-permission flow, starting from the manifest's
 * launch intent. If CAMERA is already granted, the activity hides its permission panel and opens
 * MainActivity after 200 ms. Otherwise it hides the splash view and requests CAMERA with request
 * code 1. The tests call onRequestPermissionsResult by hand with granted, denied or empty results,
 * then check the warning dialog, any repeated request, and whether the activity finishes.
 * assertWarningShows is package-visible so that MainActivityTest can reuse it.
 */
package com.tellevex.flashlight;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The same array is used to grant the permission, to match the requested permissions, and to
     * build result calls.
     */
    private static final String[] CAMERA = {android.Manifest.permission.CAMERA};

    /** Starts the app as the launcher does, from the activity that the manifest names. */
    static SplashActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Checks that SplashActivity is the launcher entry point, then builds it with the same
        // intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    private static void assertOpensMain(SplashActivity splash) {
        // Advancing the clock by 200 ms runs the delayed start. Both the started intent and the
        // finishing flag are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Asserts that the latest dialog is the app's warning with this message and an OK button. */
    static AlertDialog assertWarningShows(Context context, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is found by the support library's appcompat alertTitle id because this is a
        // support AlertDialog; the message uses android.R.id.message.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView text = dialog.findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.warning), title.getText().toString());
        assertEquals(context.getString(message), text.getText().toString());
        assertEquals(context.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    @Test
    public void withCameraPermissionOpensMainAfter200ms() {
        // Granting before launch takes the path with no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        SplashActivity splash = launch();
        assertEquals(View.GONE, splash.findViewById(R.id.LLPermission).getVisibility());
        assertOpensMain(splash);
    }

    @Test
    public void withoutPermissionAsksForCameraAndOpensMainWhenGranted() {
        SplashActivity splash = launch();
        assertEquals(View.GONE, splash.findViewById(R.id.llSplash).getVisibility());
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(CAMERA, request.requestedPermissions);
        // The result must carry request code 1 to match the request.
        splash.onRequestPermissionsResult(1, CAMERA, new int[]{PERMISSION_GRANTED});
        assertOpensMain(splash);
    }

    @Test
    public void interruptedRequestWarnsAndDoesNotOpenMain() {
        SplashActivity splash = launch();
        // Empty arrays model an interrupted request. The activity must warn, and it must still not
        // be finishing after 200 ms.
        splash.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertWarningShows(splash, R.string.givepermission);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void denialShowsDialogWhoseOkAsksAgainAsDoesThePanelButton() {
        SplashActivity splash = launch();
        PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(1, CAMERA, new int[]{PERMISSION_DENIED});
        AlertDialog dialog = assertWarningShows(splash, R.string.givepermission);
        // Clicking OK must trigger a new request, and idling runs any work the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        // A new PermissionsRequest object, not merely equal contents, shows that a second request
        // was made.
        assertNotSame(first, again);
        assertArrayEquals(CAMERA, again.requestedPermissions);
        assertFalse(splash.isFinishing());

        ((ViewGroup) splash.findViewById(R.id.LLPermission)).getChildAt(0).performClick();
        // The first child of the permission panel must ask again as well.
        assertNotSame(again, shadowOf(splash).getLastRequestedPermission());
    }
}
