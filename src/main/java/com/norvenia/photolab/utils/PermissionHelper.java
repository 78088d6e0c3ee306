/*
 * Checks runtime permissions one by one through ContextCompat and asks only for the missing ones;
 * the overloads fix the permission sets for storage, the photo chooser and the camera.
 */
package com.norvenia.photolab.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions and asks for the missing ones.
 */
public class PermissionHelper {

    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context counts as not granted rather than throwing.
        if (context == null) {
            return false;
        }
        // Every listed permission must be granted; an empty list counts as granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The photo chooser needs the storage permissions. */
    public static boolean hasPermissions(Context context) {
        return hasStoragePermissions(context);
    }

    public static boolean hasStoragePermissions(Context context) {
        return hasPermissions(context, STORAGE_PERMISSIONS);
    }

    public static boolean hasCameraPermissions(Context context) {
        return hasPermissions(context, CAMERA_PERMISSIONS);
    }

    /**
     * Returns true when all the permissions are granted. Otherwise, when request is set, asks for
     * the missing ones; the answer comes to onRequestPermissionsResult with requestCode.
     */
    public static boolean checkAndRequest(Activity activity, int requestCode, boolean request, String... permissions) {
        // Collects the denied permissions so the request names only those: with storage read
        // granted and write denied, only write is requested.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (request) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
        // Also false when a request went out; the user's answer arrives later in
        // onRequestPermissionsResult with requestCode, so callers act on it there.
        return false;
    }
}
