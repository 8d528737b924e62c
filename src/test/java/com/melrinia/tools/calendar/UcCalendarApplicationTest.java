/*
 * Checks two effects of the application on AppSettings: starting it records the installed version,
 * and each button of the user-survey dialog stores its answer and closes the dialog. The click
 * helper opens a new dialog for every answer, so the two answers in one test are separate clicks.
 */
package com.melrinia.tools.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.melrinia.tools.calendar.ui.UcBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UcCalendarApplicationTest {

    @Test
    public void startStoresTheInstalledVersion() {
        // No activity is started here, so the version is already stored once the application is
        // up; the expected text has to follow the installed version name.
        assertEquals("1.14.1", AppSettings.getInstance(RuntimeEnvironment.getApplication()).getAppVersion());
    }

    @Test
    public void surveyButtonsStoreTheAnswer() {
        Activity activity = Robolectric.buildActivity(UcBaseActivity.class).setup().get();
        click(activity, R.string.in_app_review_normal_bad);
        assertEquals(2, AppSettings.getInstance(activity).getUserSurveyResult());
        // The positive answer also asks the review library, which finds no Play Store here.
        click(activity, R.string.in_app_review_verygood);
        // Runs the review request's queued callbacks on the main looper before the log is searched
        // for its failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppSettings.getInstance(activity).getUserSurveyResult());
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("UcCalendar");
        assertTrue(log.get(log.size() - 1).msg.contains("PLAY_STORE_NOT_FOUND"));
    }

    /**
     * Finds the button by its shown text, clicks the first match and checks that the click
     * dismissed the dialog.
     */
    private static void click(Activity activity, int text) {
        UserSurveyDialogHelper.showDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertFalse(dialog.isShowing());
    }
}
