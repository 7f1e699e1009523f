/*
 * Builds a horizontally scrolling row of text tabs from a ViewPager's adapter and keeps it in step
 * with the pager. setViewPager clears the strip, registers a page listener and adds one tab per
 * page. The listener feeds each scroll position and offset both to TabStrip.onPage, which stores
 * them and redraws the indicator, and to scrollToTab, which scrolls this view. mScrollState,
 * updated by the same listener, stops onPageSelected from snapping the indicator while scroll
 * offsets are still being reported. Nothing is drawn until a colorizer is set through
 * setCustomTabColorizer.
 */
package net.teltevia.revenge.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip over a ViewPager: one tab per page, titled from the adapter's getPageTitle. A tap on
 * a tab selects its page, and the strip follows the pager's scrolling. The colorizer gives the
 * colour of the line under the current tab and of the divider after each tab (0 = none).
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * getIndicatorColor is asked for the current tab and, while a page is being swiped, also for
     * the next one; getDividerColor is asked for every tab but the last.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
        int getDividerColor(int position);
    }

    /**
     * Only child of this scroll view; it holds the tab TextViews in page order, so a child index
     * equals a page index, which scrollToTab and onDraw rely on.
     */
    private final TabStrip mStrip;
    /**
     * Kept so tab clicks can switch pages and onAttachedToWindow can scroll to the current page;
     * it is stored even when null or adapter-less, in which case the strip stays empty.
     */
    private ViewPager mViewPager;
    /**
     * Last state from onPageScrollStateChanged; it starts idle so a page change before any
     * scrolling updates the tabs at once.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Tabs share the whole width while they fit; the strip scrolls when they don't.
        setFillViewport(true);
        // MATCH_PARENT width together with fillViewport stretches the strip to this view's width
        // when the tabs are narrower.
        mStrip = new TabStrip(context);
        addView(mStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Assigns straight into the strip's field and redraws; passing null turns off all drawing of
     * dividers and indicator, since onDraw returns early.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mStrip.mColorizer = tabColorizer;
        mStrip.invalidate();
    }

    /**
     * Must be called after the pager has its adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        // Tabs from an earlier call are dropped first, so calling this again does not duplicate
        // tabs.
        mStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a swipe position is the left page and positionOffset runs from 0 towards
                // 1, so (2, 0.5f) puts the indicator halfway between tabs 2 and 3.
                mStrip.onPage(position, positionOffset);
                scrollToTab(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // While a scroll is in progress onPageScrolled already moves the indicator; only a
                // page change with the pager idle jumps straight to the new tab here.
                if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                    mStrip.onPage(position, 0f);
                    scrollToTab(position, 0f);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mScrollState = state;
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = dp(12);
        // One tab per adapter page, in order, so the tab at child index i selects page i.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            // Horizontal padding is twice the vertical one: 24dp on each side, 12dp at top and
            // bottom.
            tab.setPadding(padding + padding, padding, padding + padding, padding);
            // Copied into a final local because the anonymous click listener captures it.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting the page fires the pager's callbacks, which then move the
                    // indicator and scroll the strip.
                    mViewPager.setCurrentItem(position);
                }
            });
            // Weight 1 with WRAP_CONTENT width shares spare width among tabs while they fit; when
            // they do not, the strip grows wider than this view and scrolls.
            mStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        // Places the indicator on the pager's current page without waiting for a page event.
        mStrip.onPage(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Brings the current tab into view once this layout is attached, as setViewPager only
        // positions the indicator.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0f);
        }
    }

    /**
     * Keeps the current tab (moved on by the page offset) in the middle of the strip.
     */
    private void scrollToTab(int position, float offset) {
        // getChildAt returns null for an index outside the strip, for example when no pager has
        // been set.
        View tab = mStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // x is the tab's left edge moved on by the page offset in tab widths: left 300, width 200
        // and offset 0.25 give 350.
        int x = tab.getLeft() + Math.round(offset * tab.getWidth());
        // Subtracting half the spare width centres the tab: with a view 1000 wide, 350 - (1000 -
        // 200) / 2 = -50, which HorizontalScrollView clamps to 0.
        scrollTo(x - (getWidth() - tab.getWidth()) / 2, 0);
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density, rounded: 12 at density 2.0 gives 24.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Mixes each ARGB channel linearly; ratio 0 gives from, 1 gives to, and 0.5 turns red channels
     * 200 and 100 into 150.
     */
    private static int blend(int from, int to, float ratio) {
        float inverse = 1f - ratio;
        return Color.argb(Math.round(Color.alpha(from) * inverse + Color.alpha(to) * ratio),
                Math.round(Color.red(from) * inverse + Color.red(to) * ratio),
                Math.round(Color.green(from) * inverse + Color.green(to) * ratio),
                Math.round(Color.blue(from) * inverse + Color.blue(to) * ratio));
    }

    /**
     * The row of tabs; draws the dividers and the indicator line.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * Shared by dividers and indicator; colour and stroke width are set before each use.
         */
        private final Paint mPaint = new Paint();
        private final float mDensity;
        private TabColorizer mColorizer;
        /**
         * Page index from the last onPage; onDraw checks its range before using it.
         */
        private int mSelected;
        /**
         * Fraction from 0 to 1 of the way towards the next tab.
         */
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout with no background skips onDraw by default; this flag makes onDraw
            // run.
            setWillNotDraw(false);
            mDensity = context.getResources().getDisplayMetrics().density;
        }

        /**
         * Only stores the values and asks for a redraw; the indicator moves on the next onDraw.
         */
        void onPage(int position, float offset) {
            mSelected = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            // With no tabs or no colorizer nothing is drawn, dividers included.
            if (count == 0 || mColorizer == null) {
                return;
            }
            int height = getHeight();
            // Dividers between tabs, over the middle half of the height.
            mPaint.setStrokeWidth(mDensity);
            // count - 1 dividers, each at a tab's right edge, so none follows the last tab.
            for (int i = 0; i < count - 1; i++) {
                mPaint.setColor(mColorizer.getDividerColor(i));
                float x = getChildAt(i).getRight();
                canvas.drawLine(x, height * 0.25f, x, height * 0.75f, mPaint);
            }
            // A selected index outside the tabs keeps the dividers but skips the indicator.
            if (mSelected < 0 || mSelected >= count) {
                return;
            }
            // Indicator under the current tab, sliding and changing colour towards the next one.
            View tab = getChildAt(mSelected);
            float left = tab.getLeft();
            float right = tab.getRight();
            int color = mColorizer.getIndicatorColor(mSelected);
            // Blends only when a next tab exists; on the last tab any offset is ignored.
            if (mOffset > 0f && mSelected < count - 1) {
                View next = getChildAt(mSelected + 1);
                // Linear interpolation of both edges: offset 0.5 between spans 0..200 and 200..500
                // gives 100..350.
                left = mOffset * next.getLeft() + (1f - mOffset) * left;
                right = mOffset * next.getRight() + (1f - mOffset) * right;
                color = blend(color, mColorizer.getIndicatorColor(mSelected + 1), mOffset);
            }
            mPaint.setColor(color);
            // The indicator is 3dp tall along the strip's bottom edge.
            canvas.drawRect(left, height - 3 * mDensity, right, height, mPaint);
        }
    }
}
