/*
 * Reports whether the calendar or contacts permissions are granted by collecting, for each group,
 * the permissions still missing. A has-method returns true when that list is empty. The arrays
 * returned can be passed straight to a permission request.
 */
package com.melrinia.tools.calendar.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtil {

    private static final String[] CALENDAR_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.GET_ACCOUNTS};

    public static boolean hasCalendarPermission(Context context) {
        return getRequiredCalendarPermission(context).length == 0;
    }

    /**
     * The calendar permissions not granted yet, for requestPermissions.
     */
    public static String[] getRequiredCalendarPermission(Context context) {
        return notGranted(context, CALENDAR_PERMISSIONS);
    }

    public static boolean hasContactsPermission(Context context) {
        return getRequiredContactsPermission(context).length == 0;
    }

    public static String[] getRequiredContactsPermission(Context context) {
        return notGranted(context, CONTACTS_PERMISSIONS);
    }

    /**
     * Keeps the order of the given array, so when both calendar permissions are missing, read
     * comes before write.
     */
    private static String[] notGranted(Context context, String[] permissions) {
        java.util.List<String> result = new java.util.ArrayList<>();
        for (String permission : permissions) {
            // Anything other than PERMISSION_GRANTED for the running app counts as missing.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
            }
        }
        return result.toArray(new String[0]);
    }

}
