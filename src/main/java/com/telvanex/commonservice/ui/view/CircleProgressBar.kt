/*
 * Draws a circle outline with an arc over it that shows progress as a percentage, starting from
 * the top. Each constructor calls init, which reads the colors and radius from styled attributes
 * and sets up one shared stroke paint. Setting progress invalidates the view so onDraw runs again.
 * onDraw centers both shapes in the padded content area and changes the paint's color before each
 * draw.
 */
package com.telvanex.commonservice.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.telvanex.commonservice.R

class CircleProgressBar : View {

    private lateinit var circlePaint: Paint
    private var _progressColor = Color.RED
    private var _circleColor = Color.BLACK
    /**
     * Pixel radius of both the circle and the arc, since getDimension returns pixels.
     */
    private var _radius: Float = 100.0F

    private var _progressValue: Int = 30
    /**
     * Read as a percentage, so 0 to 100 maps to a sweep of 0 to 360 degrees.
     */
    var progress: Int
        get() = _progressValue
        set(value) {
            _progressValue = value
            invalidate()
        }

    var exampleDrawable: Drawable? = null

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.CircleProgressBar, defStyle, 0
        )

        _progressColor = a.getColor(R.styleable.CircleProgressBar_progressColor, Color.RED)
        _circleColor = a.getColor(R.styleable.CircleProgressBar_circleColor, Color.BLACK)
        _radius = a.getDimension(R.styleable.CircleProgressBar_radius, 100.0F)
        // The typed array must not be read after recycle, so all values are copied into fields
        // first.
        a.recycle()

        // Set up the stroke paint
        circlePaint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            strokeCap = Paint.Cap.ROUND
            // The 10 px stroke is centered on the radius, so the drawing reaches 5 px beyond it.
            strokeWidth = 10F
            style = Paint.Style.STROKE
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom

        // For example, width 300 with 10 px padding on each side gives a content width of 280 and
        // cx of 10 + 140 = 150.
        val cx = paddingLeft + contentWidth / 2f
        val cy = paddingTop + contentHeight / 2f
        val radius = _radius

        circlePaint.color = _circleColor
        canvas.drawCircle(
            cx,
            cy,
            radius,
            circlePaint
        )
        circlePaint.color = _progressColor
        // The arc starts at -90 degrees (the top) and sweeps clockwise by progress * 360 / 100, so
        // 30 gives 108 degrees. Its bounds are the circle's own box, so it lies exactly on the
        // outline.
        canvas.drawArc(
            cx - radius,
            cy - radius,
            cx + radius,
            cy + radius,
            -90F,
            progress * 360 / 100F,
            false,
            circlePaint
        )
    }
}
