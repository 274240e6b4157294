/*
 * Runs a RecyclerView as a carousel on top of LinearLayoutManager. When attached it installs the
 * CarouselAdapter, jumps a looping carousel to the middle of its range, attaches a
 * LinearSnapHelper if scroll selection is on, and registers its scroll and touch listeners. Every
 * layout and scroll pass runs the registered transformations over all children. The selection is
 * kept as a source index reduced modulo the source count, and it changes through taps, through the
 * scroll coming to rest when scroll selection is on, or through setSelectedPosition. Actual
 * scrolling is posted to the view's message queue. A carousel adapter must be set before the
 * manager is attached, since attaching reads its looping flag.
 */
package com.zenvira.library.views.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.zenvira.library.Log;

import java.util.ArrayList;

public class CarouselLayoutManager extends LinearLayoutManager implements RecyclerView.OnItemTouchListener {

    public static final String TAG = "CarouselLayoutManager";

    public interface OnCarouselScrollListener {
        /**
         * Receives the dx and dy passed to the RecyclerView's onScrolled, in pixels.
         */
        void onCarouselScrolled(CarouselLayoutManager layoutManager, int dx, int dy);
    }

    public interface OnCarouselLoadedListener {
        /**
         * Fired once, after the first layout pass that finds a child at the carousel center.
         */
        void onCarouselLoaded(CarouselLayoutManager layoutManager);
    }

    public interface OnCarouselItemClickedListener {
        /**
         * Receives the tapped item's source index; returning true stops the manager from centering
         * the tapped item.
         */
        boolean onCarouselItemClicked(CarouselLayoutManager layoutManager, int position);
    }

    public interface OnCarouselItemSelectionChangedListener {
        /**
         * Receives the new selection as a source index, and only when it actually changes.
         */
        void onCarouselItemSelectionChanged(CarouselLayoutManager layoutManager, int selectedPosition);
    }

    private RecyclerView mAttachedView;
    private CarouselAdapter mAdapter;
    /**
     * Stays false until a layout finds a centered child, so the loaded listener fires only once.
     */
    private boolean mInitialLoadComplete = false;
    private ArrayList<CarouselItemTransformation> mItemTransformations;
    private SnapHelper mSnapHelper;
    private RecyclerView.OnScrollListener mScrollListener;
    private OnCarouselScrollListener mCarouselScrollListener;
    private OnCarouselLoadedListener mCarouselLoadedListener;
    private OnCarouselItemClickedListener mCarouselClickedListener;
    private OnCarouselItemSelectionChangedListener mCarouselSelectionListener;
    private GestureDetector mGestureDetector;
    private boolean mTapSelectionEnabled = true;
    private boolean mScrollSelectionEnabled = false;

    /**
     * Source index of the selected item, in the range 0 to source count minus one, or -1 while
     * nothing is selected.
     */
    private int mSelectedPosition = -1;
    /**
     * Raw adapter position still waiting to be centered; onScrolled consumes it once that view has
     * been laid out.
     */
    private int mTargetPosition = -1;
    private boolean mTargetAnimated = false;
    private boolean mEnabled = true;
    /**
     * Mirrors the RecyclerView scroll state through the scroll listener so taps can be ignored
     * while the list moves.
     */
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;

    public CarouselLayoutManager(Context context) {
        super(context);
        initCommon(context);
    }

    public CarouselLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        initCommon(context);
    }

    public CarouselLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCommon(context);
    }

    public void addCarouselItemTransformation(CarouselItemTransformation transformation) {
        mItemTransformations.add(transformation);
        requestLayout();
    }

    @Override
    public boolean canScrollHorizontally() {
        // A disabled carousel refuses scrolling on both axes.
        if (!isEnabled()) {
            return false;
        }
        return super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        if (!isEnabled()) {
            return false;
        }
        return super.canScrollVertically();
    }

    public void clearCarouselItemTransformations() {
        mItemTransformations.clear();
        requestLayout();
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isScrollSelectionEnabled() {
        return mScrollSelectionEnabled;
    }

    public boolean isScrolling() {
        return mScrollState != RecyclerView.SCROLL_STATE_IDLE;
    }

    public int getScrollState() {
        return mScrollState;
    }

    public boolean isTapSelectionEnabled() {
        return mTapSelectionEnabled;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mAttachedView = view;
        if (mAttachedView != null) {
            // The adapter is installed only here or through setCarouselAdapter while attached.
            mAttachedView.setAdapter(mAdapter);

            // If supporting infinite scrolling the initial view position needs to be shifted into the middle
            if (mAdapter.isLooping()) {
                // Starting mid-range lets a looping carousel scroll far in both directions; e.g.
                // with 5 items this is position 1073741823, which shows source index 3 first.
                mAttachedView.scrollToPosition(mAdapter.getItemCount() / 2);
            }

            if (isScrollSelectionEnabled()) {
                // The snap helper is attached only here, so turning scroll selection on later has
                // no snapping effect until the next attach.
                mSnapHelper.attachToRecyclerView(mAttachedView);
            }

            mAttachedView.addOnScrollListener(mScrollListener);
            mAttachedView.addOnItemTouchListener(this);
        }
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing mAttachedView makes posted selection runnables and the other methods return
        // early after detach.
        if (mAttachedView != null) {
            mAttachedView.removeOnScrollListener(mScrollListener);
            mAttachedView.removeOnItemTouchListener(this);
            mAttachedView.setAdapter(null);
            mAttachedView = null;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Do nothing
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        if (mGestureDetector != null) {
            // The detector returns true on a single tap when tap selection is enabled, which makes
            // the RecyclerView hand the gesture to this listener instead of its children.
            return mGestureDetector.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // Do nothing
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);

        if (mAttachedView == null) {
            return;
        }

        // Update all view transformations after re-layout
        updateViews();

        if (!mInitialLoadComplete) {
            if (needsInitialCentering()) {
                // If no child sits at the center yet, select the middle child
                int centerIndex = mAttachedView.getChildCount() / 2;
                View centerView = mAttachedView.getChildAt(centerIndex);
                // The centering scroll is posted and ends in requestLayout, so a later layout pass
                // finds a centered child and takes the branch below; no selection callback is made
                // for this automatic pick.
                setSelectedChildView(centerView, false, false);
            } else {
                // With no children at all the load is also marked complete at once.
                mInitialLoadComplete = true;
                if (mCarouselLoadedListener != null) {
                    mCarouselLoadedListener.onCarouselLoaded(this);
                }
            }
        }
    }

    public void removeCarouselItemTransformation(CarouselItemTransformation transformation) {
        mItemTransformations.remove(transformation);
        requestLayout();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Transformations are applied to the positions before this scroll step, and the next
        // layout or scroll pass brings them up to date.
        updateViews();
        int result = super.scrollHorizontallyBy(dx, recycler, state);
        return result;
    }

    public void scrollToStartingOffset() {
        if (mAttachedView == null) {
            return;
        }

        int currentStartingOffset = findFirstCompletelyVisibleItemPosition();
        if (currentStartingOffset == -1) {
            return;
        }

        View currentStartView = findViewByPosition(currentStartingOffset);
        if (currentStartView != null) {
            // Scrolls by half the first fully visible child's right edge minus the RecyclerView's
            // own x, e.g. a child at x 100 with width 200 in a view at x 0 gives 150 px.
            float viewCenteredX = (currentStartView.getX() + currentStartView.getWidth()) / 2.0f - mAttachedView.getX();
            mAttachedView.smoothScrollBy(Math.round(viewCenteredX), 0);
        }

    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        updateViews();
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    public void setCarouselAdapter(CarouselAdapter carouselAdapter) {
        mAdapter = carouselAdapter;
        if (mAttachedView != null) {
            // When detached, the new adapter is only stored and onAttachedToWindow installs it;
            // swapping it here does not re-center a looping carousel.
            mAttachedView.setAdapter(carouselAdapter);
        }
    }

    public void setEnabled(boolean enabled) {
        // Gates user scrolling, tap handling and setSelectedPosition; it does not stop a scroll
        // already running.
        mEnabled = enabled;
    }

    public void setOnCarouselItemClickedListener(OnCarouselItemClickedListener listener) {
        mCarouselClickedListener = listener;
    }

    public void setOnCarouselItemSelectionChangedListener(OnCarouselItemSelectionChangedListener listener) {
        mCarouselSelectionListener = listener;
    }

    public void setOnCarouselLoadedListener(OnCarouselLoadedListener listener) {
        mCarouselLoadedListener = listener;
    }

    public void setOnCarouselScrollListener(OnCarouselScrollListener listener) {
        mCarouselScrollListener = listener;
    }

    public void setScrollSelectionEnabled(boolean enabled) {
        // Only takes effect for snapping at the next attach, but it switches the selection logic
        // and centering distances at once.
        this.mScrollSelectionEnabled = enabled;
    }

    public void setSelectedPosition(int position, boolean animated) {
        // Always notifies the selection listener when the selection changes.
        setSelectedPosition(position, animated, true);
    }

    public void setTapSelectionEnabled(boolean enabled) {
        this.mTapSelectionEnabled = enabled;
    }

    private void applyTransformations(View targetView) {
        if (mAttachedView == null) {
            return;
        }
        // Transformations run in the order they were added, and each receives the carousel's
        // selected source index rather than the child's own position.
        for (int i = 0; i < mItemTransformations.size(); i++) {
            CarouselItemTransformation transformation = mItemTransformations.get(i);
            transformation.onTransform(mAttachedView, targetView, mSelectedPosition);
        }
    }

    private RecyclerView.OnScrollListener createScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The state is stored first so isScrolling and tap handling see it before
                // selection updates run.
                mScrollState = newState;
                if (mScrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (isScrollSelectionEnabled()) {
                        // Update the center view position, and notify
                        int centerPosition = getRawCenterPosition();
                        // A missing center child yields Integer.MIN_VALUE, which stays negative
                        // after the remainder (with 5 items it becomes -3), as does NO_POSITION,
                        // so this check catches both.
                        int adapterPosition = getAdjustedAdapterPosition(centerPosition);
                        if (adapterPosition <= -1) {
                            Log.e(TAG, "Scroll handler failed to locate the correct adapter position: " + adapterPosition);
                            return;
                        }
                        updateSelectedAndNotifyIfNeeded(adapterPosition, true);
                    } else {
                        // Selection does not follow scrolling, so only refresh the item transformations
                        updateViews();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mCarouselScrollListener != null) {
                    mCarouselScrollListener.onCarouselScrolled(CarouselLayoutManager.this, dx, dy);
                }

                // Process target view selection if needed
                if (mTargetPosition != RecyclerView.NO_POSITION) {
                    // The target may be off-screen when the scroll starts, so each scroll step
                    // checks whether its view has been laid out yet.
                    View targetView = findViewByPosition(mTargetPosition);
                    if (targetView != null) {
                        mTargetPosition = RecyclerView.NO_POSITION;
                        setSelectedChildView(targetView, mTargetAnimated, true);
                        // The target is cleared before the call so the next onScrolled does not
                        // start the same centering again.
                        mTargetAnimated = false;
                    }
                }
            }
        };
    }

    /**
     * Same remainder mapping as CarouselAdapter.getSourcePosition; negative input stays negative,
     * and an empty source returns the position unchanged.
     */
    private int getAdjustedAdapterPosition(int adapterPosition) {
        if (mAdapter.getSourceItemCount() == 0) {
            return adapterPosition;
        }
        return adapterPosition % mAdapter.getSourceItemCount();
    }

    private View getCenterChildView() {
        // If we can do proper snapping, use it
        if ((mSnapHelper != null) && (isScrollSelectionEnabled())) {
            // findSnapView can return null, e.g. before any layout, so the geometric search below
            // is the fallback.
            View foundView = mSnapHelper.findSnapView(this);
            if (foundView != null) {
                return foundView;
            }
        }

        if (mAttachedView != null) {
            // Try to identify the view closest to the center
            float rootX = 0f;
            float rootY = 0f;
            // The center is half the view's measured size, in the view's own coordinates.
            float rootMidX = rootX + (mAttachedView.getMeasuredWidth() / 2.0f);
            float rootMidY = rootY + (mAttachedView.getMeasuredHeight() / 2.0f);
            // With a 1080 px wide view the probe point is x 540, and the result is null when that
            // point falls in a gap between children.
            return mAttachedView.findChildViewUnder(rootMidX, rootMidY);
        }

        return null;
    }

    private int getChildDistanceFromCenter(View view) {
        if (view != null) {
            // Only the x component of the snap distance is returned, and callers scroll by it on
            // the x axis only; Integer.MIN_VALUE means no distance could be found.
            int[] result = mSnapHelper.calculateDistanceToFinalSnap(this, view);
            if (result != null && result.length > 0) {
                return result[0];
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the unreduced adapter position of the center child, which may be -1 if that child
     * has no position, or Integer.MIN_VALUE when there is no center child or no attached view;
     * callers reduce it themselves.
     */
    private int getRawCenterPosition() {
        View targetView = getCenterChildView();
        if (targetView != null && mAttachedView != null) {
            int adapterPosition = mAttachedView.getChildAdapterPosition(targetView);
            int adjustedPosition = getAdjustedAdapterPosition(adapterPosition);

            return adapterPosition;
        }
        return Integer.MIN_VALUE;
    }

    /*
        Determine the delta (number of items) to get to the target position. This value is returned
        as a positive or negative value indicating the direction forward or backwards. We need
        this value to ensure that the scrolling always animates the item travels the shortest distance
        This allows for similar animation of the smooth scroller when using a looping adapter.
    */
    private int getShortestOffset(int fromPosition, int targetPosition) {
        // For example, with 10 items, going from 8 to 1 gives forward -7 and wrapped 3, so 3
        // is chosen; ties go to the wrapped count.
        int countForward = targetPosition - fromPosition;
        int countBackward = countForward > 0
                ? countForward - mAdapter.getSourceItemCount()
                : countForward + mAdapter.getSourceItemCount();
        // Moving to the same index gives forward 0 and wrapped equal to the item count, so 0 is
        // returned.
        if (Math.abs(countForward) < Math.abs(countBackward)) {
            return countForward;
        } else {
            return countBackward;
        }
    }

    private void handleClickedItem(MotionEvent event) {
        // Sanity checks
        if (mAttachedView == null) {
            return;
        } else if (!isEnabled()) {
            return;
        } else if (mScrollState != RecyclerView.SCROLL_STATE_IDLE) {
            // If scrolling is in effect the tapped item could be wrong, so lets do nothing
            return;
        }

        float xCoord = event.getX();
        float yCoord = event.getY();
        // The event is delivered to the RecyclerView's touch listener, so its coordinates are
        // already in the RecyclerView's space; a tap between children finds no view and does
        // nothing.
        View tappedView = mAttachedView.findChildViewUnder(xCoord, yCoord);
        if (tappedView != null) {
            // Give the click listener first chance to handle the event before we perform move
            boolean isHandled = false;
            if (mCarouselClickedListener != null) {
                int childIndex = mAttachedView.getChildAdapterPosition(tappedView);
                // The listener gets the source index, so every looping copy of an item reports the
                // same value.
                int adjustedIndex = getAdjustedAdapterPosition(childIndex);
                isHandled = mCarouselClickedListener.onCarouselItemClicked(this, adjustedIndex);
            }

            // If not handled we will do a basic animated scroll as opposed to just jumping to item
            if (!isHandled) {
                // The tapped item is centered with animation, and the listener is notified if the
                // selection changed.
                setSelectedChildView(tappedView, true, true);
            }
        }
    }

    /**
     * Called from every constructor, so the snap helper, scroll listener, transformation list and
     * gesture detector exist before any other method runs.
     */
    private void initCommon(Context context) {
        mInitialLoadComplete = false;
        mSnapHelper = new LinearSnapHelper();
        mScrollListener = createScrollListener();
        mItemTransformations = new ArrayList<>();
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings are never consumed here, so RecyclerView's own fling handling keeps
                // working.
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (isTapSelectionEnabled()) {
                    handleClickedItem(e);
                    // Returning true makes onInterceptTouchEvent claim the tap gesture.
                    return true;
                }
                return false;
            }
        });
    }

    private boolean needsInitialCentering() {
        // If there is no selected centered view, but we do have children, lets try to center the middle
        return (getCenterChildView() == null)
                && (mAttachedView != null)
                && (mAttachedView.getChildCount() > 0);
    }

    private void notifySelectionChanged() {
        if (mCarouselSelectionListener != null) {
            // The reported position is the source index stored in mSelectedPosition.
            mCarouselSelectionListener.onCarouselItemSelectionChanged(this, mSelectedPosition);
        }
    }

    private void setSelectedChildView(final View target, final boolean animated, final boolean notifyListener) {
        if ((mAttachedView == null) || (target == null)) {
            return;
        }

        // Perform all of our attempt scrolling in a post handler to avoid scrolling while moving
        mAttachedView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RecyclerView attachedView = mAttachedView;
                    if (attachedView == null) {
                        return;
                    }

                    int childAdapterIndex = attachedView.getChildAdapterPosition(target);
                    // This snap distance is only used on the scroll-selection paths below, where
                    // the snap helper defines the center.
                    int childMove = getChildDistanceFromCenter(target);

                    // Movement: Smooth vs Instant
                    if (animated) {
                        if (isScrollSelectionEnabled()) {
                            attachedView.smoothScrollBy(childMove, 0);
                        } else {
                            RecyclerView.State state = new RecyclerView.State();
                            // Without scroll selection the view is brought to its adapter position
                            // by the linear scroller instead of by a pixel offset.
                            smoothScrollToPosition(attachedView, state, childAdapterIndex);
                        }
                    } else {
                        if (isScrollSelectionEnabled()) {
                            attachedView.scrollBy(childMove, 0);
                        } else {
                            scrollToPosition(childAdapterIndex);
                        }
                    }

                    // Update the selected index if needed
                    int adjustedIndex = getAdjustedAdapterPosition(childAdapterIndex);
                    // The selection is updated right after the scroll starts, not when it
                    // finishes.
                    updateSelectedAndNotifyIfNeeded(adjustedIndex, notifyListener);

                    // The new layout reapplies the transformations with the updated selected
                    // position.
                    requestLayout();
                } catch (Exception ex) {
                    // Any exception is logged and swallowed so it does not leave the posted
                    // runnable.
                    Log.e(TAG, "Failed to set selected child view: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * With scroll selection on, targetPosition is a source index turned into the raw position
     * nearest the center; otherwise it is used directly as a raw adapter position, so in looping
     * mode small values point to the start of the huge range.
     */
    public void setSelectedPosition(int targetPosition, boolean animated, boolean notifyListener) {
        if (mAttachedView == null) {
            return;
        } else if (!isEnabled()) {
            return;
        }

        if (isScrollSelectionEnabled()) {
            // Save the position we want to scroll.
            int sourceIndex = getRawCenterPosition();
            if (sourceIndex == Integer.MIN_VALUE) {
                return;
            }
            int adjustedSourceIndex = getAdjustedAdapterPosition(sourceIndex);
            int deltaOffset = getShortestOffset(adjustedSourceIndex, targetPosition);
            // E.g. with 10 items, a center at raw 1073741828 (source 8) and target 1: the offset
            // is 3, so the raw target is 1073741831.
            targetPosition = sourceIndex + deltaOffset;
            // Saved so onScrolled can center the item precisely once its view appears, even when
            // the scroll below only brings it on screen.
            mTargetPosition = targetPosition;
            mTargetAnimated = animated;
        }
        View targetView = findViewByPosition(targetPosition);
        if (targetView != null) {
            setSelectedChildView(targetView, animated, notifyListener);
        } else {
            if (animated) {
                RecyclerView.State state = new RecyclerView.State();
                smoothScrollToPosition(mAttachedView, state, targetPosition);
            } else {
                scrollToPosition(targetPosition);
            }
            int adjustedIndex = getAdjustedAdapterPosition(targetPosition);
            // Here the listener is notified on change whatever notifyListener says, and the
            // selection is recorded before the scroll reaches the item.
            updateSelectedAndNotifyIfNeeded(adjustedIndex, true);
        }
    }

    private void updateSelectedAndNotifyIfNeeded(int targetPosition, boolean notifyIfChanged) {
        // Negative or out-of-range indexes and unchanged selections are ignored, so with an empty
        // source nothing is ever selected and repeats never notify.
        if ((targetPosition >= 0) && (targetPosition < mAdapter.getSourceItemCount())) {
            if (targetPosition != getSelectedPosition()) {
                mSelectedPosition = targetPosition;
                if (notifyIfChanged) {
                    notifySelectionChanged();
                }
            }
        }
    }

    private void updateViews() {
        if (mAttachedView == null) {
            return;
        }
        // Iterates the children the layout manager currently has attached, which are the only
        // views a transformation can affect.
        for (int i = 0; i < getChildCount(); i++) {
            View itemView = getChildAt(i);
            applyTransformations(itemView);
        }
    }
}
