/*
 * Draws a circular progress ring: a full track circle, then a blue-to-purple arc that starts at 12
 * o'clock and sweeps clockwise by the stored fraction. setProgress clamps the fraction to 0..1 and
 * requests a redraw. The stroke width scales with the smaller side, relative to a 300dp reference
 * with a 28dp stroke.
 */
package expo.modules.focuslock

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * [progress] 为「进度环」占比（环行长度 ÷ 周长），从 12 点顺时针。
 */
internal class FocusTimeRingView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : View(context, attrs) {
  private var progress: Float = 0f

  private val density = context.resources.displayMetrics.density

  private val trackPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
      color = context.getColor(FocusLockResources.color.focus_ring_track)
    }

  private val progressPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
    }

  private val arcRect = RectF()

  fun setProgress(value: Float) {
    progress = value.coerceIn(0f, 1f)
    invalidate()
  }

  // Stroke scales with the view; falls back to the reference stroke (dp → px) before layout.
  private fun strokeWidthPx(): Float {
    val min = minOf(width.toFloat(), height.toFloat())
    if (min <= 0f) {
      return density * REFERENCE_STROKE_DP
    }
    // For example, a 150px-wide view gives 150 × 28 / 300 = 14px.
    return min * (REFERENCE_STROKE_DP / REFERENCE_SIZE_DP)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val stroke = strokeWidthPx()
    val cx = width / 2f
    val cy = height / 2f
    // Half the stroke is subtracted so the stroke stays inside the view bounds.
    val r = minOf(cx, cy) - stroke / 2f
    arcRect.set(cx - r, cy - r, cx + r, cy + r)
    trackPaint.strokeWidth = stroke
    canvas.drawArc(arcRect, 0f, 360f, false, trackPaint)
    // 周长取半径 r（环中线）；progress 不大于 0 时仍画出约 10px 长的短弧
    val ringFrac = if (progress <= 0f) 10f / (r * 2 * Math.PI).toFloat() else progress
    val sweep = if (ringFrac >= 1f) 360f else 360f * ringFrac
    progressPaint.strokeWidth = stroke
    // The gradient runs from top to bottom over the full view height and is rebuilt on each draw.
    progressPaint.shader = LinearGradient(
      cx, 0f,
      cx, height.toFloat(),
      context.getColor(FocusLockResources.color.focus_gradient_blue),
      context.getColor(FocusLockResources.color.focus_gradient_purple),
      Shader.TileMode.CLAMP
    )
    // A start angle of −90° is 12 o'clock; a positive sweep draws clockwise.
    canvas.drawArc(arcRect, -90f, sweep, false, progressPaint)
  }

  companion object {
    private const val REFERENCE_SIZE_DP = 300f
    private const val REFERENCE_STROKE_DP = 28f
  }
}
