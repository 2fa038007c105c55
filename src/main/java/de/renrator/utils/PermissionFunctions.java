package de.renrator.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * tells which runtime permissions the library's features need
 */
public class PermissionFunctions
{
    public static final byte FEATURE_BLUETOOTH = 0x01; //connect to and scan for readers
    public static final byte FEATURE_LOCATION = 0x04; //without it a BLE scan finds nothing

    /**
     * @param context the context whose permissions are checked
     * @param features the FEATURE_* flags asked for
     * @return the permissions of the features asked that are not granted yet, for the API level the
     * app runs on; empty when all are granted
     */
    public static String[] getNeededPermissions(Context context, byte features) {
        List<String> permissions = new ArrayList<>();
        if ((features & FEATURE_BLUETOOTH) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            else { //granted at install by the manifest
                permissions.add(Manifest.permission.BLUETOOTH);
                permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
        }
        if ((features & FEATURE_LOCATION) != 0) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        List<String> needed = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                needed.add(permission);
        }
        return needed.toArray(new String[0]);
    }
}
