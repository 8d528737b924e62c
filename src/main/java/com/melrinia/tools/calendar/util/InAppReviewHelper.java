package com.melrinia.tools.calendar.util;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.melrinia.tools.calendar.util.Logger;

public class InAppReviewHelper {

    /**
     * Gets review info first and launches the review flow only with it. Both steps run
     * asynchronously, and failures are only logged, so the caller never sees an error.
     */
    public static void showInAppReviewDialog(final Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                ReviewInfo reviewInfo = task1.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    if (task2.isSuccessful()) {
                        Logger.info("Success launchReviewFlow");
                    } else {
                        Logger.info("Error in launchReviewFlow: " + task2.getException());
                    }
                });
            } else {
                Logger.info("Error in requestReviewFlow: " + task1.getException());
            }
        });
    }

}
