/*
 * Stand-in for the Android sample code's CameraHelper (no registry serves it): opens the front
 * camera and picks a preview size. Only the members KopHou calls.
 */
package com.android.common.media;

import android.hardware.Camera;

import java.util.List;

public class CameraHelper {

    /** The front-facing camera, opened, or null when the device has none. */
    public static Camera getDefaultFrontFacingCameraInstance() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return Camera.open(i);
            }
        }
        return null;
    }

    /** The supported size whose aspect is closest to w:h, and of those the closest in height. */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null || h == 0) {
            return null;
        }
        double targetRatio = (double) w / h;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestHeightDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int heightDiff = Math.abs(size.height - h);
            if (ratioDiff < bestRatioDiff - 0.05
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.05 && heightDiff < bestHeightDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestHeightDiff = heightDiff;
            }
        }
        return best;
    }
}
