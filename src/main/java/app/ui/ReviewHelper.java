package app.ui;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public final class ReviewHelper {

    public static void requestReview(final Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);

        // When the first task is not successful nothing happens. The inner callback is empty, so no
        // outcome ever reaches the caller.
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();

                    manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // the result of the review flow is ignored
                        }
                    });
                }
            }
        });
    } // requestReview

} // ReviewHelper
