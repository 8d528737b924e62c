/*
 * Shows a two-button survey dialog that cannot be cancelled, themed with the app's colors, and
 * records the user's answer in AppSettings. The positive button opens the in-app review flow and
 * stores result 1. The negative button stores result 2.
 */
package com.melrinia.tools.calendar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.shashank.sony.fancydialoglib.Animation;
import com.shashank.sony.fancydialoglib.FancyAlertDialog;
import com.melrinia.tools.calendar.ui.UcBaseActivity;
import com.melrinia.tools.calendar.util.InAppReviewHelper;

public class UserSurveyDialogHelper {

    public static void showDialog(Activity activity) {
        // Index 1 of the theme colors tints both the dialog background and the positive button.
        int[] appColors = UcBaseActivity.getThemeColors(activity);

        FancyAlertDialog.Builder.with(activity)
                .setTitle(activity.getString(R.string.in_app_review_message))
                .setBackgroundColor(appColors[1])
                .setMessage(activity.getString(R.string.in_app_review_message2))
                .setNegativeBtnText(activity.getString(R.string.in_app_review_normal_bad))
                .setPositiveBtnBackground(appColors[1])
                .setPositiveBtnText(activity.getString(R.string.in_app_review_verygood))
                .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
                .setAnimation(Animation.SLIDE)
                .isCancellable(false)
                .setIcon(R.mipmap.ic_launcher_round, View.VISIBLE)
                .onPositiveClicked(dialog -> {
                    InAppReviewHelper.showInAppReviewDialog(activity);

                    // Settings are reloaded at click time rather than captured earlier, so save
                    // writes back the latest stored values with only the survey result changed.
                    AppSettings appSettings = AppSettings.getInstance(activity);
                    appSettings.setUserSurveyResult(1); // InAppReviewを開いたので「高評価」としておく
                    appSettings.save(activity);
                })
                .onNegativeClicked(dialog -> {
                    AppSettings appSettings = AppSettings.getInstance(activity);
                    appSettings.setUserSurveyResult(2); // アンケート完了とする
                    appSettings.save(activity);
                })
                .build()
                .show();
    }
}
