/*
 * Supplies shared behaviour for the app's activities: theme colour arrays chosen by the stored
 * theme id, a toolbar background that changes colour while pressed, and calendar and contacts
 * permission checks that delegate to PermissionUtil. When a permission is missing,
 * PermissionAlertDialogFragment explains why, opens the system page for this app's details and
 * finishes the host activity.
 */
package com.melrinia.tools.calendar.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.util.DialogUtil;
import com.melrinia.tools.calendar.util.PermissionUtil;

public class UcBaseActivity extends AppCompatActivity {

    protected static final int REQ_PERMISSION = 830;

    /**
     * Maps theme ids 0 to 9 to their colour arrays; any other id keeps the theme_colors_0 default
     * set on the next line, so an out-of-range stored id still yields a valid palette.
     */
    public static int[] getThemeColors(Context context, int appThemeId) {
        int resId = R.array.theme_colors_0;

        switch (appThemeId) {
            case 0:
                resId = R.array.theme_colors_0;
                break;
            case 1:
                resId = R.array.theme_colors_1;
                break;
            case 2:
                resId = R.array.theme_colors_2;
                break;
            case 3:
                resId = R.array.theme_colors_3;
                break;
            case 4:
                resId = R.array.theme_colors_4;
                break;
            case 5:
                resId = R.array.theme_colors_5;
                break;
            case 6:
                resId = R.array.theme_colors_6;
                break;
            case 7:
                resId = R.array.theme_colors_7;
                break;
            case 8:
                resId = R.array.theme_colors_8;
                break;
            case 9:
                resId = R.array.theme_colors_9;
                break;

        }

        TypedArray ta = context.getResources().obtainTypedArray(resId);
        int[] themeColors = new int[ta.length()];
        // Copies every entry in array order; an entry with no value reads as 0.
        for (int i = 0; i < ta.length(); i++) {
            themeColors[i] = ta.getColor(i, 0);
        }
        // Recycling has to come after the last read, because the TypedArray cannot be used once
        // recycled.
        ta.recycle();
        return themeColors;
    }

    /**
     * Reads the theme id from AppSettings on each call, so a changed setting takes effect on the
     * next lookup.
     */
    public static int[] getThemeColors(Context context) {
        int appTheme = AppSettings.getInstance(context).getAppThemeId();
        return getThemeColors(context, appTheme);
    }

    protected int[] getThemeColors() {
        return getThemeColors(this);
    }

    protected void setToolbarBackground(int toolbarId, int fillColor, int pressedColor) {
        Drawable normalDrawable = new ColorDrawable(fillColor);
        Drawable pressedDrawable = new ColorDrawable(pressedColor);
        // A StateListDrawable uses the first state that matches, so pressed is added before
        // enabled; in the other order a pressed, enabled toolbar would match enabled and never
        // show pressedColor. A disabled, unpressed toolbar matches neither state and draws no
        // fill.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        sld.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        findViewById(toolbarId).setBackgroundDrawable(sld);
    }

    protected boolean hasCalendarPermission() {
        return PermissionUtil.hasCalendarPermission(this);
    }

    protected String[] getRequiredCalendarPermission() {
        return PermissionUtil.getRequiredCalendarPermission(this);
    }

    protected boolean hasContactsPermission() {
        return PermissionUtil.hasContactsPermission(this);
    }

    protected String[] getRequiredContactsPermission() {
        return PermissionUtil.getRequiredContactsPermission(this);
    }

    public static class PermissionAlertDialogFragment extends DialogUtil.AlertDialogFragment {

        public static final String ARG_MESSAGE = "arg_message";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int messageId = R.string.need_permission_msg;
            // The message is a string resource id; without arguments or without ARG_MESSAGE the
            // generic need_permission_msg is shown.
            if (args != null) {
                messageId = args.getInt(ARG_MESSAGE, messageId);
            }

            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
            dlgBuilder.setTitle(R.string.need_permission);
            dlgBuilder.setMessage(messageId);
            dlgBuilder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    Intent appSettingIntent = new Intent();
                    appSettingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appSettingIntent.setData(Uri.parse("package:com.melrinia.tools.calendar"));
                    // If starting the settings page throws, the exception is printed and the host
                    // activity is still finished below.
                    try {
                        startActivity(appSettingIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getActivity().finish();
                }
            });

            Dialog dialog = dlgBuilder.create();
            // Touches outside the dialog do not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

    }

}
