package tech.elrerex.android

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

/**
 * Listens for a fast leftward swipe that starts in the right edge of the screen.
 * On detection, calls [MainActivity.openFeedActivity].
 */
internal class FeedSwipeGestureListener(
    private val activity: MainActivity,
) : GestureDetector.SimpleOnGestureListener() {

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        // Without the down event the start point is unknown, so the gesture is ignored.
        val down = e1 ?: return false
        // Gesture must start in the right quarter of the screen
        val rightZone = activity.resources.displayMetrics.widthPixels * 0.75f
        if (down.x < rightZone) return false
        // Swipe must be predominantly horizontal and moving left at speed
        val dx = e2.x - down.x
        val dy = e2.y - down.y
        // Example: dx -120, dy 40, velocityX -400 px/s opens the feed, while dx -120, dy 70 fails
        // the horizontal test.
        if (dx < -80 && abs(dx) > abs(dy) * 2 && velocityX < -250) {
            activity.openFeedActivity()
            return true
        }
        return false
    }
}
