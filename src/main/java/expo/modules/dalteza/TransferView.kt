/*
 * Draws a circular progress indicator made of a background ring, a continuously spinning progress
 * arc and an upright centered percentage label. Progress arrives from the progress prop or from
 * the shared ProgressLiveData, whose observer passes on only updates for the id set by
 * bindToTransfer. setProgress keeps the exact value for the label and animates the arc toward a
 * clamped value. Attaching to and detaching from a window add and remove the observer and start
 * and stop the spin.
 */
package expo.modules.dalteza

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator

import androidx.lifecycle.Observer

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

import kotlin.math.max
import kotlin.math.min

class TransferView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
  }
  private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
  }

  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.BLACK
    textSize = 28f * resources.displayMetrics.density
    textAlign = Paint.Align.CENTER
    typeface = Typeface.createFromAsset(context.assets, "fonts/ProximaNova-Bold.ttf")

  }

  /**
   * progress is the animated value the arc draws, which setProgress keeps between 1 and 96.
   * progressText is the raw value shown in the label.
   */
  private var progress: Float = 0f
  private var progressText: Float = 0f

  private var radius: Float = 80f
  private var strokeWidth: Float = 20f
  private var progressColor: Int = Color.BLUE
  private var circleBackgroundColor: Int = Color.LTGRAY

  private var rotationAngle: Float = 0f

  /**
   * Makes one full turn every 1.5 s at constant speed and repeats forever. Each frame stores the
   * angle and triggers a redraw.
   */
  private val rotateAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
    duration = 1500
    interpolator = LinearInterpolator()
    repeatCount = ValueAnimator.INFINITE
    addUpdateListener {
      rotationAngle = it.animatedValue as Float
      invalidate()
    }
  }

  /**
   * Eases the drawn arc from its current value to the new target over 100 ms, so jumps in progress
   * look smooth.
   */
  private val progressAnimator = ValueAnimator().apply {
    duration = 100
    interpolator = AccelerateDecelerateInterpolator()
    addUpdateListener {
      progress = it.animatedValue as Float
      invalidate()
    }
  }

  private var boundTransferId: String? = null

  /**
   * Every view receives every update of the shared LiveData, so the id check keeps each view on
   * its own transfer.
   */
  private val progressObserver = Observer<ProgressLiveData.ProgressState> {
    // Met à jour SEULEMENT si c’est notre transfert
    println("PROGRESS RECEIVED ${it.progress}")
    if (it.transferId == boundTransferId) {
      setProgress(it.progress)
    }
  }

  init {
    updatePaints()
    startRotationAnimation()
    // The forever observer has no lifecycle owner, so onDetachedFromWindow must remove it, and
    // onAttachedToWindow adds it again (adding it twice is ignored).
    ProgressLiveData.progress.observeForever(progressObserver)
  }

  /**
   * Applying the stored value here means a view mounted mid-transfer starts at the current value
   * instead of 0.
   */
  fun bindToTransfer(transferId: String) {
    boundTransferId = transferId
    // Affiche la dernière valeur connue si disponible
    ProgressLiveData.progress.value?.let { snapshot ->
      if (snapshot.transferId == transferId) setProgress(snapshot.progress)
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // With the defaults the ring needs 80 * 2 + 20 = 180 px plus padding. The smaller resolved
    // side is used for both dimensions, so the view stays square.
    val effectiveDiameter = (radius * 2 + strokeWidth + paddingLeft + paddingRight).toInt()
    val width = resolveSize(effectiveDiameter, widthMeasureSpec)
    val height = resolveSize(effectiveDiameter, heightMeasureSpec)
    setMeasuredDimension(min(width, height), min(width, height))
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    if (width == 0 || height == 0) return

    // Définir le centre du canvas
    val centerX = width / 2f
    val centerY = height / 2f
    // Pulls the ring in by half the stroke so the stroke stays inside the view. A 180 px view with
    // a 20 px stroke gives 90 - 10 = 80.
    val circleRadius = min(centerX, centerY) - strokeWidth / 2

    // Dessiner le cercle de fond en premier
    canvas.drawCircle(centerX, centerY, circleRadius, backgroundPaint)

    // Appliquer la rotation
    val saveCount = canvas.save()
    // The rotation applies only until restoreToCount, so just the arc spins and the text drawn
    // afterwards stays upright. The finally block restores the canvas even if drawing throws.
    canvas.rotate(rotationAngle, centerX, centerY)

    try {
      val sweepAngle = (progress / 100f) * 360f

      val boundingBox = RectF(
        centerX - circleRadius,
        centerY - circleRadius,
        centerX + circleRadius,
        centerY + circleRadius
      )

      // Starts at -90°, the top of the circle, and runs clockwise, so progress 50 sweeps 180°.
      canvas.drawArc(boundingBox, -90f, sweepAngle, false, progressPaint)
    } finally {
      canvas.restoreToCount(saveCount)
    }

    // Dessiner le texte au centre, sans rotation
    drawProgressText(canvas, centerX, centerY)
  }

  private fun drawProgressText(canvas: Canvas, centerX: Float, centerY: Float) {
    val progressText = "${this.progressText.toInt()}%"
    val textBounds = Rect()
    textPaint.getTextBounds(progressText, 0, progressText.length, textBounds)
    // drawText takes a baseline, so subtracting the middle of the glyph bounds centres the text
    // vertically. toInt truncates, so 42.9 shows as 42%.
    val textY = centerY - (textBounds.top + textBounds.bottom) / 2f
    canvas.drawText(progressText, centerX, textY, textPaint)
  }

  private fun updatePaints() {
    progressPaint.color = progressColor
    progressPaint.strokeWidth = strokeWidth
    backgroundPaint.color = circleBackgroundColor
    backgroundPaint.strokeWidth = strokeWidth
  }

  private fun startRotationAnimation() {
    // The isStarted check stops a re-attach from restarting a running spin. The cancel on detach
    // clears that state, so the next attach starts it again.
    if (! rotateAnimator.isStarted) {
      rotateAnimator.start()
    }
  }

  fun setProgress(newProgress: Float) {
    progressText = newProgress
    // The arc is clamped to 1..96 while the label shows the raw value. An input of 0 still draws a
    // 3.6° stub, and 100 draws 345.6° under a label of 100%.
    val progressToDraw = min(max(newProgress, 1f), 96f)
    progressAnimator.apply {
      setFloatValues(progress, progressToDraw)
      start()
    }
    invalidate()
  }



  fun setProgressColor(color: Int) {
    progressColor = color
    updatePaints()
    invalidate()
  }

  fun setCircleBackgroundColor(color: Int) {
    circleBackgroundColor = color
    updatePaints()
    invalidate()
  }

  /**
   * Stroke width and radius change the measured size, so their setters request layout. The color
   * and text setters only redraw.
   */
  fun setStrokeWidth(width: Float) {
    this.strokeWidth = width
    updatePaints()
    requestLayout()
    invalidate()
  }

  fun setRadius(newRadius: Float) {
    this.radius = newRadius
    requestLayout()
    invalidate()
  }

  fun setTextColor(color: Int) {
    textPaint.color = color
    invalidate()
  }

  fun setTextSize(size: Float) {
    textPaint.textSize = size
    invalidate()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Restores what onDetachedFromWindow removed, when the view comes back on screen.
    ProgressLiveData.progress.observeForever(progressObserver)
    startRotationAnimation()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    ProgressLiveData.progress.removeObserver(progressObserver)
    rotateAnimator.cancel()
  }
}
