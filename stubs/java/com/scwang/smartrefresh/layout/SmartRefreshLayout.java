// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout):
// a layout around one scrolling child (laid out full size). Dragging down by more than
// TRIGGER_DP while the child is at its top calls onRefresh; dragging up by more than TRIGGER_DP
// while the child is at its end calls onLoadMore. The child follows the finger (damped) and
// springs back on release; finishRefresh()/finishLoadMore() end the busy state.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Has no header or footer views and lays every child over the full area, unlike
 * SmartRefreshLayout, which places a header and a footer around its content.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    /** Finger travel (dp) a pull needs to start a refresh or a load. */
    public static final int TRIGGER_DP = 60;

    private final int touchSlop;
    private final float trigger;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing;
    private boolean loading;
    private boolean dragging;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        trigger = TRIGGER_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    @Override
    public void finishRefresh() {
        // Only clears the flag; SmartRefreshLayout also plays the header's finish animation and
        // scrolls the content back, which here already happened on release.
        refreshing = false;
    }

    @Override
    public void finishLoadMore() {
        loading = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
        }
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /** True when a drag of dy (down > 0) should be taken over from the child. */
    private boolean canPull(float dy) {
        View content = content();
        if (refreshing || loading || content == null) {
            return false;
        }
        if (dy > touchSlop) {
            return refreshListener != null && !content.canScrollVertically(-1);
        }
        if (dy < -touchSlop) {
            return loadMoreListener != null && !content.canScrollVertically(1);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canPull(ev.getY() - downY)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canPull(dy)) {
                    dragging = true;
                }
                if (dragging && content() != null) {
                    content().setTranslationY(dy / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                if (content() != null) {
                    // Springs back at once, even when a refresh or load starts, while
                    // SmartRefreshLayout keeps the content offset, showing its header or footer,
                    // until the finish call.
                    content().setTranslationY(0);
                }
                if (wasDragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    release(dy);
                }
                return true;
            default:
                return true;
        }
    }

    private void release(float dy) {
        if (dy >= trigger && refreshListener != null) {
            refreshing = true;
            refreshListener.onRefresh(this);
        } else if (dy <= -trigger && loadMoreListener != null) {
            loading = true;
            loadMoreListener.onLoadMore(this);
        }
    }
}
