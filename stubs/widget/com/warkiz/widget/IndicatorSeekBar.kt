// Stand-in for the IndicatorSeekBar library widget (not served here): progress read and set only.
package com.warkiz.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

class IndicatorSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs)
