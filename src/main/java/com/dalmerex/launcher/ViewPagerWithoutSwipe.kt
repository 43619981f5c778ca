/*
 * A ViewPager whose own touch handling is switched off.
 */
package com.dalmerex.launcher

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that ignores swipes: only the tabs change its page.
 */
class ViewPagerWithoutSwipe(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false from both overrides means touches are neither intercepted nor consumed,
        // so no drag turns the page. Setting currentItem still changes it.
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
