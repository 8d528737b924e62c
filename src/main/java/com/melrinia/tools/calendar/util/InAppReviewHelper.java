/*
 * Starts the Play in-app review flow in two asynchronous steps: it requests a ReviewInfo, and only
 * if that succeeds launches the flow with it on the given activity. Each outcome is only logged.
 */
package com.melrinia.tools.calendar.util;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class InAppReviewHelper {

    public static void showInAppReviewDialog(final Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(requestTask -> {
            if (requestTask.isSuccessful()) {
                ReviewInfo reviewInfo = requestTask.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // A failure at either step is logged and swallowed, so the caller gets no result
                // back.
                flow.addOnCompleteListener(launchTask -> {
                    if (launchTask.isSuccessful()) {
                        Logger.info("Success launchReviewFlow");
                    } else {
                        Logger.info("Error in launchReviewFlow: " + launchTask.getException());
                    }
                });
            } else {
                Logger.info("Error in requestReviewFlow: " + requestTask.getException());
            }
        });
    }

}
