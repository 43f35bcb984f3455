/*
 * Makes the app bar's nested-fling handling follow the direction of the most recent scroll.
 * onNestedPreScroll records whether the last vertical delta was positive, and onNestedFling flips
 * the fling's sign to match that flag. The flag starts false, so before any pre-scroll every fling
 * is treated as negative. For RecyclerView targets, a negative fling also has its consumed flag
 * recomputed from the first visible row, and the result is passed on to the base Behavior.
 */
package com.calvodex.serverhealthmonitor.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public final class FlingBehaviour extends AppBarLayout.Behavior {
    /**
     * The first visible row's adapter position must exceed this for a negative fling to be
     * reported as consumed, so rows 4 and later qualify.
     */
    private static final int TOP_CHILD_FLING_THRESHOLD = 3;
    private boolean isPositive;

    public FlingBehaviour() {
    }

    public FlingBehaviour(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public boolean onNestedFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, @NonNull View target, float velocityX, float velocityY, boolean consumed) {
        // Example: a velocity of 1200 after a pre-scroll with dy of -5 (isPositive false) becomes
        // -1200.
        if (((velocityY > 0 && !isPositive) || (velocityY < 0 && isPositive))) {
            velocityY = velocityY * -1;
        }
        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final View firstChild = recyclerView.getChildAt(0);
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            // With the first visible row at adapter position 5, consumed becomes true, and at
            // position 2 it becomes false, replacing whatever the caller passed.
            consumed = childAdapterPosition > TOP_CHILD_FLING_THRESHOLD;
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // Stored after super runs, and read by the next onNestedFling.
        isPositive = dy > 0;
    }
}
