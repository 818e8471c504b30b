package app.ui;

import android.app.Activity;

public final class ReviewHelper {

    public static void requestReview(final Activity activity) {
        final b.b.a.b.a.c.b_2 manager = b.b.a.b.a.c.c_2.a(activity);

        // When the first task's g() is false nothing happens. The inner callback is empty, so no
        // outcome ever reaches the caller.
        manager.b().a(new b.b.a.b.a.f.a_2<b.b.a.b.a.c.a_2>() {
            @Override
            public void a(b.b.a.b.a.f.e_2<b.b.a.b.a.c.a_2> task) {
                if (task.g()) {
                    b.b.a.b.a.c.a_2 reviewInfo = task.e();

                    manager.a(activity, reviewInfo).a(new b.b.a.b.a.f.a_2<Void>() {
                        @Override
                        public void a(b.b.a.b.a.f.e_2<Void> task) {
                            // the result of the review flow is ignored
                        }
                    });
                }
            }
        });
    } // requestReview

} // ReviewHelper
