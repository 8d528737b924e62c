/*
 * Base activity that gives subclasses theme colors, a pressed-state toolbar background and
 * calendar and contacts permission checks, plus a dialog that sends the user to the app's system
 * settings page. Theme colors come from one of ten color array resources chosen by theme id; when
 * no id is passed, the theme stored in AppSettings is used. The permission checks and
 * required-permission lists only delegate to PermissionUtil. The nested dialog fragment reads an
 * optional message resource from its arguments, and its single button opens the
 * application-details settings screen and then finishes the host activity.
 */
package com.melrinia.tools.calendar;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.melrinia.tools.calendar.util.DialogUtil;
import com.melrinia.tools.calendar.util.PermissionUtil;

public class UcBaseActivity extends AppCompatActivity {

    /**
     * Request code that subclasses pass to requestPermissions and match in
     * onRequestPermissionsResult.
     */
    protected static final int REQ_PERMISSION = 830;

    /**
     * Maps themeId to a color array: 1 to 9 pick their own array, and any other value, including 0
     * or a negative id, falls through to theme_colors_0. Each entry is read with getColor
     * defaulting to 0, so a non-color entry becomes fully transparent, and the TypedArray is
     * recycled before returning.
     */
    public static int[] getThemeColors(Context context, int themeId) {
        int colorsArrayId = R.array.theme_colors_0;
        switch (themeId) {
            case 1:
                colorsArrayId = R.array.theme_colors_1;
                break;
            case 2:
                colorsArrayId = R.array.theme_colors_2;
                break;
            case 3:
                colorsArrayId = R.array.theme_colors_3;
                break;
            case 4:
                colorsArrayId = R.array.theme_colors_4;
                break;
            case 5:
                colorsArrayId = R.array.theme_colors_5;
                break;
            case 6:
                colorsArrayId = R.array.theme_colors_6;
                break;
            case 7:
                colorsArrayId = R.array.theme_colors_7;
                break;
            case 8:
                colorsArrayId = R.array.theme_colors_8;
                break;
            case 9:
                colorsArrayId = R.array.theme_colors_9;
                break;
        }
        TypedArray themeColorsArray = context.getResources().obtainTypedArray(colorsArrayId);
        int[] themeColors = new int[themeColorsArray.length()];
        for (int i = 0; i < themeColorsArray.length(); i++) {
            themeColors[i] = themeColorsArray.getColor(i, 0);
        }
        themeColorsArray.recycle();
        return themeColors;
    }

    /**
     * Uses the theme id stored in AppSettings, so callers get the currently selected theme.
     */
    public static int[] getThemeColors(Context context) {
        AppSettings appSettings = AppSettings.getInstance(context);
        int appTheme = appSettings.getAppThemeId();
        return getThemeColors(context, appTheme);
    }

    protected int[] getThemeColors() {
        return getThemeColors(this);
    }

    /**
     * The pressed state is added first because StateListDrawable uses the first matching state
     * set; otherwise an enabled, pressed toolbar would match the enabled entry and show
     * normalColor.
     */
    protected void setToolbarBackground(int toolbarId, int normalColor, int pressedColor) {
        Drawable background = new ColorDrawable(normalColor);
        ColorDrawable pressedDrawable = new ColorDrawable(pressedColor);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, background);
        findViewById(toolbarId).setBackgroundDrawable(stateListDrawable);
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

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Bundle args = getArguments();
            // Falls back to the generic permission message when there are no arguments or no
            // ARG_MESSAGE entry.
            int messageId = R.string.need_permission_msg;
            if (args != null) {
                messageId = args.getInt(ARG_MESSAGE, R.string.need_permission_msg);
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(R.string.need_permission);
            dialogBuilder.setMessage(messageId);
            dialogBuilder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Opens this package's details page in system settings; a failed launch is
                    // only logged, and the host activity is finished either way.
                    Uri uri = Uri.parse("package:com.melrinia.tools.calendar");
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getActivity().finish();
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            // Touches outside the dialog do not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
