/*
 * Supplies a Play Core FakeReviewManager as a no-argument function; each invoke builds a new one
 * from ActivityProvider.getActivity applied to the held provider.
 */
package xyz.bralenix.animetv.rate

import com.google.android.play.core.review.testing.FakeReviewManager
import kotlin.jvm.internal.Lambda
import unnamed.ActivityProvider

private class ReviewManagerLambda(
    private val activityProvider: ActivityProvider
) : Lambda<FakeReviewManager>(0), Function0<FakeReviewManager> {
    override fun invoke(): FakeReviewManager {
        return FakeReviewManager(ActivityProvider.getActivity(activityProvider))
    }
}
