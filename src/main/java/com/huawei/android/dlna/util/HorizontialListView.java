/*
 * Lays out a horizontal strip of adapter views at a scroll offset, mCurrentX, and moves that
 * offset from touch gestures. Each pass of layoutChildren rebuilds the children for mCurrentX: it
 * works out the slot width from the view width, the first visible position and each child's place,
 * and reuses the views of the last pass as convert views. mCurrentX is shared by dragging
 * (scrollToX), flings and spring-backs run by mScroller through computeScroll, setSelection,
 * setAdapter and the data observer. onInterceptTouchEvent takes a gesture from a child once it
 * moves past the touch slop, and onTouchEvent feeds every event to a GestureDetector whose
 * callbacks below scroll, fling, click or open the context menu.
 */
package com.huawei.android.dlna.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontal scrolling list of adapter views. At most maxChildOnScreen children share the width
 * (with spacing between them); fewer children are centred. The list scrolls and flings with the
 * finger, may be dragged up to indicate px past either end and then springs back. A tap on a child
 * is an item click, a long press opens the context menu with an AdapterContextMenuInfo.
 */
public class HorizontialListView extends AdapterView<ListAdapter> implements
        GestureDetector.OnGestureListener {
    /**
     * Runs flings and spring-backs; computeScroll copies its x into mCurrentX on each frame.
     */
    protected Scroller mScroller;

    /** Child under the last ACTION_DOWN, null when the finger went down between children. */
    protected View mDownTouchView;

    private ListAdapter mAdapter;

    /**
     * Gets every event in onTouchEvent; its callbacks are this view's own OnGestureListener
     * methods.
     */
    private final GestureDetector mGestureDetector;

    /**
     * A horizontal move longer than this many px turns a touch into a drag in
     * onInterceptTouchEvent.
     */
    private final int mTouchSlop;

    private int mSpacing;

    private int mIndicate;

    /**
     * Kept at least 1 by setMaxChildOnScreen, so getSlotWidth and onMeasure never divide by zero.
     */
    private int mMaxChildOnScreen = 3;

    /** Scroll offset in px: 0 shows the first item at the left edge. */
    private int mCurrentX;

    /**
     * Adapter position of child 0; children hold consecutive positions, so child i shows position
     * mFirstPosition + i.
     */
    private int mFirstPosition;

    /**
     * Set in onDown from the touch point and read by the tap and long-press callbacks.
     */
    private int mDownTouchPosition = INVALID_POSITION;

    /**
     * Set once a move passes the touch slop, cleared on the next down, up or cancel.
     */
    private boolean mIsBeingDragged;

    private float mInterceptDownX;

    /**
     * Filled by a long press or showContextMenuForChild and handed out by getContextMenuInfo.
     */
    private ContextMenu.ContextMenuInfo mContextMenuInfo;

    /** A view measured in onMeasure and not yet attached, handed to the adapter for reuse. */
    private View mScrapView;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Keeps the offset inside the new content width, e.g. after items were removed and the
            // largest scroll shrank.
            mCurrentX = Math.max(0, Math.min(mCurrentX, getMaxScrollX()));
            if (getCount() == 0) {
                // Hidden behind the empty view, this list gets no layout pass to drop its children.
                removeAllViewsInLayout();
                mFirstPosition = 0;
            }
            updateEmptyView();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data keeps no offset or views; the list starts again at the first item.
            mCurrentX = 0;
            removeAllViewsInLayout();
            mFirstPosition = 0;
            updateEmptyView();
            requestLayout();
        }
    };

    public HorizontialListView(Context context) {
        this(context, null);
    }

    public HorizontialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, this);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Gap in px between two children. */
    public void setSpacing(int spacing) {
        mSpacing = spacing;
        requestLayout();
    }

    /** How far in px the list may be dragged past either end before it springs back. */
    public void setIndicate(int indicate) {
        mIndicate = indicate;
    }

    /** Number of children that share the width of the list. */
    public void setMaxChildOnScreen(int max) {
        // A value of 0 or less becomes 1.
        mMaxChildOnScreen = Math.max(1, max);
        requestLayout();
    }

    public int getDownTouchPosition() {
        return mDownTouchPosition;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Stops a fling so computeScroll does not move the new content with the old adapter's
        // offset.
        mScroller.forceFinished(true);
        mCurrentX = 0;
        // The scrap view came from the old adapter and must not be passed to the new one as a
        // convert view.
        mScrapView = null;
        removeAllViewsInLayout();
        updateEmptyView();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls so that the item at position is the first one shown. */
    @Override
    public void setSelection(int position) {
        mScroller.forceFinished(true);
        // With slot 100 and spacing 10 the step is 110, so position 3 gives 330, then clamped to
        // 0..getMaxScrollX().
        mCurrentX = Math.max(0, Math.min(position * getStep(), getMaxScrollX()));
        layoutChildren();
        invalidate();
    }

    @Override
    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // With no children this gives mFirstPosition - 1.
        return mFirstPosition + getChildCount() - 1;
    }

    @Override
    public int getPositionForView(View view) {
        View child = view;
        // Climbs from a nested view up to the direct child of this list; a chain that ends outside
        // the view tree gives INVALID_POSITION.
        while (child != null && child.getParent() != this) {
            if (!(child.getParent() instanceof View)) {
                return INVALID_POSITION;
            }
            child = (View) child.getParent();
        }
        int index = indexOfChild(child);
        return index < 0 ? INVALID_POSITION : mFirstPosition + index;
    }

    /** Adapter position of the child at (x, y) in this view's coordinates, or INVALID_POSITION. */
    public int pointToPosition(int x, int y) {
        Rect frame = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(frame);
            // Hit rects are in this view's coordinates, the same as the touch point passed in.
            if (frame.contains(x, y)) {
                return mFirstPosition + i;
            }
        }
        return INVALID_POSITION;
    }

    private void updateEmptyView() {
        // setEmptyView shows the empty view or this list according to the adapter.
        if (getEmptyView() != null) {
            setEmptyView(getEmptyView());
        }
    }

    private int getSlotWidth() {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: width 340, no padding, 3 children, spacing 20 gives (340 - 40) / 3 = 100 px per
        // slot and a step of 120.
        return Math.max(0, (available - (mMaxChildOnScreen - 1) * mSpacing) / mMaxChildOnScreen);
    }

    private int getStep() {
        return getSlotWidth() + mSpacing;
    }

    private int getContentWidth() {
        int count = getCount();
        // No gap follows the last item: 5 items with step 120 and spacing 20 give 5 * 120 - 20 =
        // 580.
        return count == 0 ? 0 : count * getStep() - mSpacing;
    }

    private int getMaxScrollX() {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        // With 580 px of content in 340 px the offset may reach 240; content that fits gives 0.
        return Math.max(0, getContentWidth() - available);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An exact height is taken as given; otherwise the list wraps the height of item 0 plus
        // its padding.
        if (heightMode != MeasureSpec.EXACTLY) {
            // Wraps the height of the first item.
            int childHeight = 0;
            if (getCount() > 0) {
                int available = width - getPaddingLeft() - getPaddingRight();
                // getWidth is still 0 before the first layout, so the slot is worked out from the
                // width being measured.
                int slot = Math.max(0, (available - (mMaxChildOnScreen - 1) * mSpacing)
                        / mMaxChildOnScreen);
                // Measures child 0 if there is one; otherwise asks the adapter for item 0, passing
                // the scrap view for reuse.
                View child = getChildCount() > 0 ? getChildAt(0) : mAdapter.getView(0, mScrapView,
                        this);
                // A new unattached view is kept so the next layoutChildren can use it as a convert
                // view instead of inflating again.
                if (child.getParent() == null) {
                    mScrapView = child;
                }
                // AT_MOST limits the child to the height inside the padding; -1 means no limit for
                // UNSPECIFIED.
                measureItem(child, slot, heightMode == MeasureSpec.AT_MOST ? height
                        - getPaddingTop() - getPaddingBottom() : -1);
                childHeight = child.getMeasuredHeight();
            }
            int wrapped = childHeight + getPaddingTop() + getPaddingBottom();
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(height, wrapped) : wrapped;
        }
        setMeasuredDimension(width, height);
    }

    /** Measures a child to the slot width; maxHeight < 0 means no limit. */
    private void measureItem(View child, int slot, int maxHeight) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            child.setLayoutParams(lp);
        }
        int heightSpec;
        if (maxHeight < 0) {
            // Without a limit a fixed layout height is used exactly and any other height is left
            // unspecified.
            heightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        } else if (lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(Math.min(lp.height, maxHeight),
                    MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        // The width is always exactly the slot, whatever width the item asks for.
        child.measure(MeasureSpec.makeMeasureSpec(slot, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Only a size change can change the largest offset, so the clamp runs only then.
            mCurrentX = Math.max(0, Math.min(mCurrentX, getMaxScrollX()));
        }
        layoutChildren();
    }

    /**
     * Puts the children of the items that are visible at mCurrentX in place, reusing the views of
     * the last pass as convert views.
     */
    private void layoutChildren() {
        // Views of the last pass, detached here and attached again when the adapter reuses them.
        SparseArray<View> oldViews = new SparseArray<View>();
        ArrayList<View> detached = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            oldViews.put(mFirstPosition + i, getChildAt(i));
            detached.add(getChildAt(i));
        }
        // Every child is detached; views not reused by the adapter remain in detached and are
        // removed at the end.
        detachAllViewsFromParent();

        int count = getCount();
        int slot = getSlotWidth();
        // A slot width of 0, as before the first layout or in a very narrow view, places no
        // children.
        if (count > 0 && slot > 0) {
            int step = slot + mSpacing;
            int available = getWidth() - getPaddingLeft() - getPaddingRight();
            int contentWidth = getContentWidth();
            int startLeft = getPaddingLeft()
                    + (contentWidth < available ? (available - contentWidth) / 2 : 0) - mCurrentX;
            // With no padding, step 120 and mCurrentX 250, startLeft is -250 and first is 250 /
            // 120 = 2, whose child starts at -10 and is partly shown; a drag past the start gives
            // first 0.
            int first = startLeft >= getPaddingLeft() ? 0 : (getPaddingLeft() - startLeft) / step;
            mFirstPosition = first;
            int maxHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            for (int position = first; position < count; position++) {
                int childLeft = startLeft + position * step;
                // Children are added left to right until one would start past the right edge.
                if (childLeft >= getWidth()) {
                    break;
                }
                // The view that showed this position last time is preferred, then any leftover
                // view, then the scrap view from onMeasure.
                View convertView = oldViews.get(position);
                if (convertView != null) {
                    oldViews.remove(position);
                } else if (oldViews.size() > 0) {
                    convertView = oldViews.valueAt(0);
                    oldViews.removeAt(0);
                } else {
                    convertView = mScrapView;
                    mScrapView = null;
                }
                View child = mAdapter.getView(position, convertView, this);
                measureItem(child, slot, maxHeight);
                // A view detached above is attached again; a view the adapter made anew is added.
                if (detached.remove(child)) {
                    attachViewToParent(child, -1, child.getLayoutParams());
                } else {
                    addViewInLayout(child, -1, child.getLayoutParams(), true);
                }
                // Centres the child vertically inside the padding.
                int childTop = getPaddingTop() + (maxHeight - child.getMeasuredHeight()) / 2;
                child.layout(childLeft, childTop, childLeft + slot,
                        childTop + child.getMeasuredHeight());
            }
        } else {
            mFirstPosition = 0;
        }
        for (View view : detached) {
            removeDetachedView(view, false);
        }
    }

    private void scrollToX(int x) {
        int max = getMaxScrollX();
        // Dragging may go indicate px past either end: with a largest offset of 240 and indicate
        // 40 the offset stays in -40..280.
        mCurrentX = Math.max(-mIndicate, Math.min(x, max + mIndicate));
        layoutChildren();
        invalidate();
    }

    /** Springs back when the list stands past one of its ends. */
    private void rebound() {
        // Only an offset outside 0..getMaxScrollX() starts an animation back to the nearest end.
        int target = Math.max(0, Math.min(mCurrentX, getMaxScrollX()));
        if (target != mCurrentX) {
            mScroller.startScroll(mCurrentX, 0, target - mCurrentX, 0);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mCurrentX = mScroller.getCurrX();
            layoutChildren();
            // At the end of each scroller run the list springs back if it stands past an end;
            // after a spring-back it is in range and nothing new starts.
            if (mScroller.isFinished()) {
                rebound();
            }
            // Keeps computeScroll called on the next frames while the scroller runs.
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInterceptDownX = ev.getX();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && Math.abs(ev.getX() - mInterceptDownX) > mTouchSlop) {
                    // A child took the ACTION_DOWN, so the detector starts from here.
                    mIsBeingDragged = true;
                    // The detector never saw the down, which went to a child, so a down is
                    // replayed at this point to start the scroll.
                    MotionEvent down = MotionEvent.obtain(ev);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    mGestureDetector.onTouchEvent(down);
                    down.recycle();
                }
                break;
            default:
                mIsBeingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture from the child.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsBeingDragged = false;
            // The detector runs first, so a fling started on this up is already running and will
            // spring back in computeScroll instead.
            if (mScroller.isFinished()) {
                rebound();
            }
        }
        // Always true so this view keeps getting the rest of the gesture.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch stops a running fling or spring-back where it is.
        mScroller.forceFinished(true);
        mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
        mDownTouchView = mDownTouchPosition == INVALID_POSITION ? null
                : getChildAt(mDownTouchPosition - mFirstPosition);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The count check drops a tap on a position that no longer exists after a data change.
        if (mDownTouchView != null && mDownTouchPosition != INVALID_POSITION
                && mDownTouchPosition < getCount()) {
            performItemClick(mDownTouchView, mDownTouchPosition,
                    mAdapter.getItemId(mDownTouchPosition));
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the old x minus the new one, so a finger moving left gives a positive value
        // and shows later items.
        scrollToX(mCurrentX + (int) distanceX);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mDownTouchView == null || mDownTouchPosition == INVALID_POSITION
                || mDownTouchPosition >= getCount()) {
            return;
        }
        long id = mAdapter.getItemId(mDownTouchPosition);
        boolean handled = false;
        // The long-click listener goes first; the context menu opens only if no listener handled
        // the press.
        if (getOnItemLongClickListener() != null) {
            handled = getOnItemLongClickListener().onItemLongClick(this, mDownTouchView,
                    mDownTouchPosition, id);
        }
        if (!handled) {
            mContextMenuInfo = new AdapterContextMenuInfo(mDownTouchView, mDownTouchPosition, id);
            handled = showContextMenu();
        }
        if (handled) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocity is negated because the offset grows as the finger moves left; the fling stays
        // within 0..getMaxScrollX().
        mScroller.fling(mCurrentX, 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
        invalidate();
        return true;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        setContextMenuInfoFor(originalView);
        return super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean showContextMenuForChild(View originalView, float x, float y) {
        setContextMenuInfoFor(originalView);
        return super.showContextMenuForChild(originalView, x, y);
    }

    private void setContextMenuInfoFor(View originalView) {
        int position = getPositionForView(originalView);
        // Views outside the current items leave the last menu info in place.
        if (position != INVALID_POSITION && position < getCount()) {
            mContextMenuInfo = new AdapterContextMenuInfo(getChildAt(position - mFirstPosition),
                    position, mAdapter.getItemId(position));
        }
    }
}
