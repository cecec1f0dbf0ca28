/*
 * Lets the user into MainActivity only once the camera permission is held. On API 23 and above it
 * checks the permission list and asks for any missing one. A denial shows a dialog whose OK asks
 * again. Once everything is granted, or on older APIs, it opens MainActivity after 200 ms and
 * finishes itself.
 */
package com.tellevex.flashlight;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class SplashActivity extends AppCompatActivity {

    private String[] permissons = new String[]{
            android.Manifest.permission.CAMERA,
    };
    /**
     * Rewritten by every check, and true only when each listed permission is granted.
     */
    private boolean grantAll = true;
    private static final int REQUEST_MULTIPLE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Below API 23 permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(checkAllPermission()){
                startMain();
            }
            else{
                // Hides the splash content while the system permission prompt is up.
                findViewById(R.id.llSplash).setVisibility(View.GONE);
                askPermission(null);
            }
        }
        else{
            startMain();
        }
    }

    private void startMain(){
        findViewById(R.id.LLPermission).setVisibility(View.GONE);
        Handler h = new Handler();
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                SplashActivity.this.startActivity(mainIntent);
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                SplashActivity.this.finish();
            }
        };
        h.postDelayed(mRunnable, 200L);
    }

    private boolean checkAllPermission(){
        grantAll = true;
        for(String sv : permissons){
            // Stops at the first permission not granted.
            if(ContextCompat.checkSelfPermission(this,sv) != PackageManager.PERMISSION_GRANTED){
                grantAll = false;
                break;
            }
        }
        return grantAll;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_MULTIPLE:
                // An interrupted request delivers empty arrays, which count as not granted.
                grantAll = grantResults.length > 0;
                for(int i = 0 ; i< permissions.length; i++){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        grantAll = false;
                        break;
                    }
                }
                if(grantAll){
                    startMain();
                }
                else{
                    // The activity stays on this dialog-and-request cycle until the permission is
                    // granted.
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                    alertbox.setTitle(getString(R.string.warning));
                    alertbox.setMessage(getString(R.string.givepermission));
                    alertbox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           askPermission(null);
                        }
                    });
                    alertbox.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The View argument is not read, so callers pass null. It requests every listed permission
     * under REQUEST_MULTIPLE, which onRequestPermissionsResult matches.
     */
    public void askPermission(View v){
        ActivityCompat.requestPermissions(this,
                permissons,
                REQUEST_MULTIPLE);
    }
}
