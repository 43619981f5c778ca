/*
 * Androidplot LineAndPointRenderer subclass without changes, which a plot can register and find by
 * its own class.
 */
package com.dalmerex.launcher

import com.androidplot.xy.LineAndPointFormatter
import com.androidplot.xy.LineAndPointRenderer
import com.androidplot.xy.XYPlot

class LauncherLineAndPointRenderer(plot: XYPlot) : LineAndPointRenderer<LineAndPointFormatter>(plot)
