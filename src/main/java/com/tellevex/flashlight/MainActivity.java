/*
 * Runs a flashlight screen: a button toggles the torch, a switch flashes it as SOS, and a battery
 * receiver shows the charge level. Taps go to lightOnOff, while the SOS switch schedules lightSOS
 * on a Timer thread every 200 ms. Both methods are synchronized on the activity, so a toggle waits
 * for a running pulse. On API 23 and above the torch goes through CameraManager; below that
 * cameraConf opens the old Camera into the static camera field, where null means closed.
 */
package com.tellevex.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * True while the torch is on, and flipped only at the end of a lightOnOff that threw nothing.
     * Being static, it outlives this activity instance.
     */
    public static boolean isStarted = false;

    private TextView batteryTxt;
    private ImageView batteryico;
    private BroadcastReceiver mReceiver;
    private Handler handler;
    private Handler handler2;
    private ImageButton btnOnOff;
    SwitchCompat sosswitch;

    /**
     * Flipped on every tap, so it is true after an odd number of taps; the first tap comes from
     * onResume and sets it true. The delayed check after SOS toggles the torch once more only when
     * this is true.
     */
    private boolean lastLightOff = false;
    /**
     * Flipped by each lightOnOff along with the torch; while it is true, the SOS switch cannot be
     * tapped.
     */
    private boolean sosSwitchLocked = false;

    /**
     * Shared with IncomingCall. cameraConf opens a camera only when this is null, so each release
     * is followed by setting it to null.
     */
    static Camera camera;
    Camera.Parameters params = null;

    private int repeatAds = 0;
    /**
     * onResume auto-taps the button only while this is 0.
     */
    int start = 0;

    AdView mAdView;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        mAdView.loadAd(adRequest);

        mReceiver = new BatteryBroadcastReceiver();
        btnOnOff = findViewById(R.id.btnOnOff);
        batteryTxt = findViewById(R.id.batteryinfo);
        batteryico = findViewById(R.id.batteryico);
        // Both handlers are created on the main thread, so posted runnables run there after the
        // current callback returns.
        handler = new Handler();
        handler2 = new Handler();

        // One-element arrays let the anonymous listener store a new Timer and task on each check,
        // since a captured local variable cannot be reassigned.
        final Timer[] myTimer = {null};
        final TimerTask[] gorev = {null};

        sosswitch = findViewById(R.id.sosswitch);
        sosswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btnOnOffImageChange();
                getLightOnOffSound();
                if (isChecked) {
                    btnOnOff.setClickable(false);
                    btnOnImageChange();
                    sosswitch.setText(getString(R.string.sosswitchon));
                    // A new Timer is made each time because a cancelled Timer cannot schedule
                    // again.
                    myTimer[0] = new Timer();
                    gorev[0] = new TimerTask() {
                        @Override
                        public void run() {
                            lightSOS();
                        }
                    };
                    // Runs lightSOS at once, then again 200 ms after each run starts, on the timer
                    // thread. On API 23 and above a pulse holds the torch for 100 ms, giving about
                    // 100 ms on and 100 ms off.
                    myTimer[0].schedule(gorev[0], 0, 200);
                } else {
                    sosswitch.setText(getString(R.string.sosswitchoff));
                    // Cancelling stops further runs but not a pulse already running; the
                    // lightOnOff below waits on the lock until that pulse ends.
                    myTimer[0].cancel();
                    gorev[0].cancel();
                    if(isStarted)
                        lightOnOff();
                    // Runs 500 ms later, once any running pulse has ended, unless a tap drops it
                    // first, and acts only if isStarted is true at that moment.
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isStarted) {
                                if(lastLightOff)
                                    lightOnOff();
                                // Drops the reference so the next cameraConf opens a fresh camera.
                                camera = null;
                                sosswitch.setClickable(true);
                            }
                        }
                    }, 500);
                    btnOnOff.setClickable(true);
                    btnOffImageChange();
                }
            }
        });

        // Without a flash the button gets no listener, so the first-resume performClick does
        // nothing, and only a warning with a no-op OK button appears.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            btnOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    repeatAds++;
                    // The tap decides the torch, so the pending check after SOS is dropped.
                    handler2.removeCallbacksAndMessages(null);
                    lastLightOff = !lastLightOff;
                    // This is called before lightOnOff, but the image change is posted, so it
                    // reads isStarted after the toggle below has run.
                    btnOnOffImageChange();
                    getLightOnOffSound();
                    lightOnOff();
                }
            });
        } else {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle(getString(R.string.warning));
            alertbox.setMessage(getString(R.string.flashnotfound));
            alertbox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertbox.show();
        }
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Posts to the main handler and then runs on the UI thread, so the image is chosen from
     * isStarted at run time, after the calling listener has finished.
     */
    private void btnOnOffImageChange() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isStarted)
                            btnOnOff.setImageResource(R.drawable.on);
                        else
                            btnOnOff.setImageResource(R.drawable.off);
                    }
                });
            }
        });
    }

    /**
     * Any nonzero plug value shows the charging icon. Otherwise level bands pick the icon: for
     * example, 45 falls in 41 to 50 and shows battery4, 99 shows battery7, and only exactly 100
     * shows batteryfull. A level below 0 or above 100 matches no band and leaves the icon
     * unchanged.
     */
    private void batteryImageChange(final int myLevel, final int myPlugged) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (myPlugged != 0)
                            batteryico.setImageResource(R.drawable.batterypower);
                        else if (myLevel == 1 || myLevel == 0)
                            batteryico.setImageResource(R.drawable.batteryempty);
                        else if (myLevel <= 5 && myLevel > 1)
                            batteryico.setImageResource(R.drawable.batteryempty2);
                        else if (myLevel <= 15 && myLevel > 5)
                            batteryico.setImageResource(R.drawable.battery1);
                        else if (myLevel <= 30 && myLevel > 15)
                            batteryico.setImageResource(R.drawable.battery2);
                        else if (myLevel <= 40 && myLevel > 30)
                            batteryico.setImageResource(R.drawable.battery3);
                        else if (myLevel <= 50 && myLevel > 40)
                            batteryico.setImageResource(R.drawable.battery4);
                        else if (myLevel <= 70 && myLevel > 50)
                            batteryico.setImageResource(R.drawable.battery5);
                        else if (myLevel <= 80 && myLevel > 70)
                            batteryico.setImageResource(R.drawable.battery6);
                        else if (myLevel <= 99 && myLevel > 80)
                            batteryico.setImageResource(R.drawable.battery7);
                        else if (myLevel == 100)
                            batteryico.setImageResource(R.drawable.batteryfull);
                    }
                });
            }
        });
    }

    private void btnOnImageChange() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnOnOff.setImageResource(R.drawable.on);
                    }
                });
            }
        });
    }

    private void btnOffImageChange() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnOnOff.setImageResource(R.drawable.off);
                    }
                });
            }
        });
    }

    /**
     * Each call creates a new player for the click sound and releases it when playback completes;
     * if creation fails, the exception is caught and no sound plays.
     */
    private void getLightOnOffSound() {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.turn);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the torch. isStarted and sosSwitchLocked change only if no exception is thrown
     * before them.
     */
    public synchronized void lightOnOff() {
        // The new torch state is the opposite of isStarted: for example, isStarted false turns the
        // torch on and then sets isStarted true.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //if SDK >= 23
                CameraManager camManager = (CameraManager) MainActivity.this.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = camManager.getCameraIdList()[0];   // Usually back camera is at 0th position.
                camManager.setTorchMode(cameraId, !isStarted);
                // The lock toggles with the torch, so the SOS switch is unclickable while the
                // torch is on.
                sosSwitchLocked = !sosSwitchLocked;
                if (sosSwitchLocked)
                    sosswitch.setClickable(false);
                else
                    sosswitch.setClickable(true);
            } else {
                // Opens the camera only if it is closed; the turn-off path then releases it and
                // sets it to null, so each turn-on reopens it.
                cameraConf();
                if (isStarted) {
                    params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                    sosSwitchLocked = !sosSwitchLocked;
                    if (sosSwitchLocked)
                        sosswitch.setClickable(false);
                    else
                        sosswitch.setClickable(true);
                } else {
                    params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(params);
                    // Preview and the open camera stay running until the next toggle turns the
                    // torch off.
                    camera.startPreview();
                    sosSwitchLocked = !sosSwitchLocked;
                    if (sosSwitchLocked)
                        sosswitch.setClickable(false);
                    else
                        sosswitch.setClickable(true);

                }
            }
            isStarted = !isStarted;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One SOS pulse: torch on for 100 ms, then off. The torch goes on only while isStarted is
     * false. Called from the timer thread, so the sleeps block only that thread and a lightOnOff
     * that comes meanwhile waits for the pulse to end. Failures are swallowed and the pulse is skipped.
     */
    public synchronized void lightSOS() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //if SDK >= 23

                CameraManager camManager = (CameraManager) MainActivity.this.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = camManager.getCameraIdList()[0];   // Usually back camera is at 0th position.
                // When isStarted is true, both calls set the torch off, so the pulse shows
                // nothing.
                camManager.setTorchMode(cameraId, !isStarted);

                Thread.sleep(100);

                camManager.setTorchMode(cameraId, false);
            } else {
                // Each pulse opens and releases the camera, and the second 100 ms sleep makes a
                // pulse last at least 200 ms, the same as the timer period.
                cameraConf();
                params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
                Thread.sleep(100);
                params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
                Thread.sleep(100);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Opens the default camera only when none is held and forces the flash off, so callers can run
     * it before every use; params then belongs to that camera.
     */
    public void cameraConf() {
        if (camera == null) {
            camera = Camera.open();
            params = camera.getParameters();
            params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
        }
    }

    /**
     * Reads the level and plug state, each defaulting to 0 when absent, and shows the level as raw
     * text plus an icon; a missing level shows 0% and the empty icon.
     */
    private class BatteryBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            int myLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int myPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            batteryTxt.setText(myLevel + "%");
            batteryImageChange(myLevel, myPlugged);
        }
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once;
        // onStop unregisters to keep the pair balanced.
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mReceiver, iFilter);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only on the first resume does the auto tap turn the torch on when the screen opens;
        // later resumes leave it alone.
        if(start==0) {
            btnOnOff.performClick();
            start++;
        }
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
        // Turns the torch off if it is on; unchecking the switch then cancels a running SOS timer
        // through its listener.
        if (isStarted) {
            lightOnOff();
        }
        sosswitch.setChecked(false);
    }

}
