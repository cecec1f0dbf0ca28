/*
 * Flashes the torch once for 100 ms: it turns the torch to the opposite of calling, then off. On
 * API 23 and above it uses CameraManager with the first camera ID. Below that it opens the camera
 * through MainActivity's cameraConf, borrows the camera and parameters stored there, and releases
 * the camera afterwards. The broadcast callback is empty, so lightSOS runs only when called
 * directly.
 */
package com.tellevex.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public class IncomingCall extends BroadcastReceiver {

    /**
     * The torch is set to the opposite of this, so it lights only while this is false.
     */
    boolean calling = false;
    private static Camera camera;
    private Camera.Parameters params = null;

    MainActivity mainActivity = new MainActivity();

    public void lightSOS() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //if SDK >= 23
                CameraManager camManager = (CameraManager) mainActivity.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = camManager.getCameraIdList()[0];   // Usually back camera is at 0th position.
                camManager.setTorchMode(cameraId, !calling);

                Thread.sleep(100);

                camManager.setTorchMode(cameraId, false);
            } else {
                mainActivity.cameraConf();
                camera = MainActivity.camera;
                params = mainActivity.params;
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
                // Clears the shared static too, so the next cameraConf opens the camera again
                // instead of reusing the released one.
                MainActivity.camera = null;
                Thread.sleep(100);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
