package com.telvanex.commonservice.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Expanding ripple drawn behind the SOS progress: circles grow from the center and fade out as
 * they reach the edge. Each frame schedules the next one with postInvalidateOnAnimation.
 */
class WaterRipple(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.FILL
    }

    // Start time of the animation; each ripple is offset from it by one interval.
    private val startTime = System.currentTimeMillis()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val maxRadius = Math.min(width, height) / 2f
        val elapsed = System.currentTimeMillis() - startTime
        for (i in 0 until RIPPLE_COUNT) {
            // Fraction of the way from the center to the edge, 0..1
            val fraction = ((elapsed + i * DURATION / RIPPLE_COUNT) % DURATION) / DURATION.toFloat()
            ripplePaint.alpha = ((1 - fraction) * MAX_ALPHA).toInt()
            canvas.drawCircle(cx, cy, maxRadius * fraction, ripplePaint)
        }
        postInvalidateOnAnimation()
    }

    companion object {
        private const val RIPPLE_COUNT = 3
        private const val DURATION = 2000L
        private const val MAX_ALPHA = 160
    }
}
