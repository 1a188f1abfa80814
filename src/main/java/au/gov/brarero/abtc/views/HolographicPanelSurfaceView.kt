/*
 * Draws a tilt-driven holographic panel on a transparent SurfaceView from a background thread.
 * After each size change, overlay views for a logo and text are built on the main thread and kept
 * in a shared list. The drawing loop started by start() composites their bitmaps each frame. It
 * then masks the result with a vertical gradient band rotated by the roll tilt, and with a
 * full-view mask whose strength follows the total tilt. onMotionUpdate supplies the tilt pair and
 * forwards it to the overlays, but accepts a new reading only after the loop has finished a frame;
 * end() stops the loop.
 */
package au.gov.brarero.abtc.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.ImageView
import au.gov.brarero.abtc.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext

/**
 * Serves as its own Runnable for the drawing thread and as a CoroutineScope on the main dispatcher
 * for building overlays.
 */
class HolographicPanelSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : SurfaceView(context, attrs, defStyleAttr), Runnable, CoroutineScope, SurfaceHolder.Callback {

    override val coroutineContext: CoroutineContext
        get() = Job() + Dispatchers.Main

    /**
     * Set when a tilt reading is accepted and cleared at the end of each frame, whether or not a
     * canvas was drawn; while it is set, onMotionUpdate ignores new readings.
     */
    var isRenderingChange :Boolean = false
    /**
     * Read by the drawing thread while the main thread removes and adds entries; the copy-on-write
     * list gives each frame a fixed snapshot. Entries are drawn in list order, so later ones paint
     * over earlier ones.
     */
    var overlayViews = CopyOnWriteArrayList<HolographicImageView>()
    private val surfaceHolder: SurfaceHolder = holder
    private var drawingThread: Thread? = null
    /**
     * Starts true, so the loop would run even if the thread were started without start(); only
     * end() makes it false.
     */
    var isRunning: Boolean = true
        private set
    private val maskPaint = Paint()
    private val fullViewMaskPaint = Paint()
    /**
     * Tilt pair from onMotionUpdate: index 0 feeds only the logo alpha and the full-view mask,
     * while index 1 also drives the roll angle.
     */
    private var tiltValues = floatArrayOf(0f,0f)
    /**
     * Its alpha is set each frame from the drawing thread through the main-thread handler; a null
     * view is simply skipped.
     */
    var logoView: ImageView? = null
    /**
     * Kept across frames so that each new reading is checked against the previous angle.
     */
    private var rotationAngle: Float = 0f
    private var handlerMainThread : Handler =  Handler()


    init {
        setWillNotDraw(false)
        // On top in Z order with a transparent format, so the cleared parts of each frame show the
        // window beneath.
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSPARENT)
        handlerMainThread = Handler(Looper.getMainLooper())

        fullViewMaskPaint.color = Color.BLACK
        fullViewMaskPaint.style = Paint.Style.FILL
        fullViewMaskPaint.alpha = 0
        // DST_IN keeps what is already drawn, scaled by this paint's alpha, so alpha 0 erases the
        // frame and 255 leaves it untouched; the loop sets the alpha per frame.
        fullViewMaskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }



    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceCreated(holder: SurfaceHolder) {    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Overlays are built only here, once the size is known; each size change replaces the
        // earlier ones (the views this panel draws itself, not those that render their own change).
        overlayViews.removeAll { !it.shouldRenderOwnChange }
        drawOverlayViews()

        // Vertical gradient from top to bottom: faint down to 40% of the height, fully opaque at
        // the midline, then fading to fainter still at the bottom. Drawn with DST_IN, only its
        // alpha counts, so frame content stays at full strength near the midline and is mostly
        // hidden elsewhere.
        val gradient = LinearGradient(0f, 0f, 0f, height.toFloat(),
                intArrayOf(Color.parseColor("#22000000"), Color.RED, Color.parseColor("#11000000")),
                floatArrayOf(0.4f, 0.5f, 1.toFloat()),
                Shader.TileMode.CLAMP)



        maskPaint.shader = gradient
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)


    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        end()
    }

    /**
     * Launches four coroutines on the main dispatcher, each building one overlay sized to the
     * panel and appending it to overlayViews: logo outline, logo fill, text outline and text fill.
     * Only the two logo overlays get an explicit stop array.
     */
    private fun drawOverlayViews() {
        launch {
            val view =
                HolographicImageView(context, null, 0,
                    HolographicImageView.HolographicGradientType.RADIAL,
                    HolographicImageView.HolographicGradientColourSet.FOREGROUND,
                    floatArrayOf(0f, 0.189f, 0.2647f, 0.3705f, 0.446f, 0.4839f, 0.5141f, 0.5520f, 0.6125f, 0.6880f, 0.8015f, 0.8771f, 0.9244f)
                )
                    .apply {
                        layoutParams = ViewGroup.LayoutParams(this@HolographicPanelSurfaceView.width, this@HolographicPanelSurfaceView.height)
                        drawOverlayForLogo(
                                this@HolographicPanelSurfaceView.width,
                                this@HolographicPanelSurfaceView.height,
                                this@HolographicPanelSurfaceView.resources.getDrawable(R.drawable.drawable_logo_outline, null),
                                null
                        )
                    }
            overlayViews.add(view)
        }

        launch {
            val view =
                HolographicImageView(context, null, 0,
                    HolographicImageView.HolographicGradientType.RADIAL,
                    HolographicImageView.HolographicGradientColourSet.FOREGROUND,
                    floatArrayOf(0f, 0.1429f, 0.2214f, 0.3f, 0.4286f, 0.4571f, 0.4714f, 0.5f, 0.5571f, 0.6429f, 0.7714f, 0.8500f, 0.9286f)
                )
                    .apply {
                        layoutParams = ViewGroup.LayoutParams(this@HolographicPanelSurfaceView.width, this@HolographicPanelSurfaceView.height)
                        drawOverlayForLogo(
                                this@HolographicPanelSurfaceView.width,
                                this@HolographicPanelSurfaceView.height,
                                this@HolographicPanelSurfaceView.resources.getDrawable(R.drawable.drawable_logo_fill, null),
                                0.6f
                        )
                    }
            overlayViews.add(view)

        }

        launch {
            val view =
                HolographicImageView(context,
                    null,
                    0,
                    HolographicImageView.HolographicGradientType.RADIAL,
                    HolographicImageView.HolographicGradientColourSet.FOREGROUND
                )
                    .apply {
                        layoutParams = ViewGroup.LayoutParams(this@HolographicPanelSurfaceView.width, this@HolographicPanelSurfaceView.height)
                        drawOverlayForText(
                                this@HolographicPanelSurfaceView.width,
                                this@HolographicPanelSurfaceView.height,
                                this@HolographicPanelSurfaceView.resources.getDrawable(R.drawable.drawable_text_outline, null),
                                .8f
                        )
                    }
            overlayViews.add(view)

        }


        launch {
            val view =
                    HolographicImageView(context,
                        null,
                        0,
                        HolographicImageView.HolographicGradientType.RADIAL,
                        HolographicImageView.HolographicGradientColourSet.FOREGROUND)
                            .apply {
                                layoutParams = ViewGroup.LayoutParams(this@HolographicPanelSurfaceView.width, this@HolographicPanelSurfaceView.height)
                                drawOverlayForText(
                                        this@HolographicPanelSurfaceView.width,
                                        this@HolographicPanelSurfaceView.height,
                                        this@HolographicPanelSurfaceView.resources.getDrawable(R.drawable.drawable_text_fill, null),
                                        0.3f
                                )
                    }
            overlayViews.add(view)

        }
    }

    /**
     * Interrupts a thread still alive from an earlier start before replacing it; that thread then
     * leaves its loop at its next sleep, which throws on the pending interrupt.
     */
    fun start() {
        this.isRunning = true
        drawingThread?.let {
            if (it.isAlive) {
                it.interrupt()
            }
        }
        drawingThread = Thread(this)
        drawingThread?.start()
    }

    /**
     * Clearing isRunning ends the loop after its current frame, and the interrupt cuts a pending
     * sleep short.
     */
    fun end() {
        isRunning = false
        drawingThread?.let {
            if (it.isAlive) {
                it.interrupt()
            }
        }
        drawingThread = null
    }

    /**
     * Each pass locks and clears the canvas, draws the overlays, rotates, applies both masks,
     * posts the frame and then sleeps 5 ms; an interrupt during the sleep ends the thread.
     */
    override fun run() {
        Log.d("**", "I'm running)")
            // The canvas locked for the current frame; null when the lock failed, so none is unlocked
            var canvas: Canvas? = null
            while (isRunning) {
                if (surfaceHolder.surface.isValid) {

                    try {
                        // Get the canvas for drawing; null while the surface isn't ready.
                        canvas = null
                        // The throw happens before the assignment, so the reset above is what
                        // keeps an already posted canvas from being unlocked again in finally.
                        canvas = surfaceHolder.lockCanvas() ?: throw IllegalStateException("surface not ready")
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                        // The list is copied on write, so adds from the overlay-building coroutines
                        // on the main thread don't disturb this loop.
                        overlayViews.toArray().forEach { v ->
                            v as HolographicImageView
                            // Overlays that render their own change are only invalidated, on the
                            // main thread where views must be invalidated; the rest hand back a
                            // bitmap drawn at the panel's origin.
                            when (v.shouldRenderOwnChange) {
                                false -> {
                                    try {
                                        val bitmapChange = v.renderUpdatedBitmap()
                                        canvas!!.drawBitmap(bitmapChange,0f, 0f, null)
                                    } catch (e: IllegalStateException) {
                                        // Catches 'Bitmap not ready yet'
                                        Log.d("**", "Bitmap not ready yet")
                                    }

                                }
                                true -> handlerMainThread.post { v.invalidate() }
                            }
                        }


                        // The roll angle is tiltValues[1] / 1.5, so a reading of 60 gives 40, drawn
                        // with its sign flipped. A jump of more than 45 from the current angle is
                        // dropped and the old angle is kept. Otherwise the angle is clamped to the
                        // range -45..45: 30 gives -20, and 90 gives -45.
                        val newRotationAngle = (tiltValues[1]/1.5).toFloat()
                        rotationAngle = when {
                            Math.abs(rotationAngle + newRotationAngle) > 45 -> rotationAngle
                            newRotationAngle > 45f -> -45f
                            newRotationAngle < -45f -> 45f
                            else -> -newRotationAngle
                        }
                        // Example, starting from an angle of 0: a reading of -30 gives a new angle
                        // of -20, stored as 20. The modifier is 200 - 300 = -100, and since 20
                        // reaches the 20-degree threshold and is positive, the matrix is shifted
                        // by (-50, 100).
                        val rotationModifier = (rotationAngle*10 + tiltValues[1]*10)
                        val matrix = Matrix().apply {
                            setRotate(
                                rotationAngle,
                                (width / 2).toFloat(),
                                (height / 2).toFloat()
                            )
                            if (Math.abs(rotationAngle) >= 20f) {
                                if (Math.signum(rotationAngle) == 1f) {
                                    postTranslate(rotationModifier / 2, -rotationModifier)
                                } else {
                                    postTranslate(rotationModifier / 2, rotationModifier)
                                }
                            }
                        }
                        // Set after the overlay bitmaps are drawn, so only the two masks below are
                        // rotated and shifted.
                        canvas.setMatrix(matrix)


                        canvas.drawPaint(maskPaint)

                        // Update alpha for logo if we've tilted too much
                        if (Math.abs(tiltValues[0]) > 30f || Math.abs(tiltValues[1]) > 30f) {
                            // Example: readings of 40 and -10 give 0.4; for readings between 30
                            // and 100, the alpha runs from 0.3 up to 1.
                            val logoAlpha = (Math.max(Math.abs(tiltValues[0]), Math.abs(tiltValues[1]))) / 100
                            handlerMainThread.post { logoView?.alpha = logoAlpha }
                        } else {
                            handlerMainThread.post { logoView?.alpha = (0.3f) }
                        }

                        // Fade in the full-view mask as the tilt grows
                        var alpha = ((Math.abs(tiltValues[0]) + Math.abs(tiltValues[1]) - 10) * 10).toInt()
                        if (alpha > 255) {
                            alpha = 255
                        } else if (alpha < 0) {
                            alpha = 0
                        }
                        fullViewMaskPaint.alpha = alpha

                        canvas?.drawPaint(fullViewMaskPaint)
                    } catch (e: IllegalStateException) {
                        Log.d("**", "Couldn't grab canvas " + e.message)
                    }finally {
                        try {
                            canvas?.let { surfaceHolder.unlockCanvasAndPost(it) }
                        } catch (e: IllegalStateException) {
                            // Canvas entity has died
                            Log.d("**", "Canvas has already died " + e.message)
                            // Ends the thread outright, skipping the flag reset below and leaving
                            // isRunning true.
                            return
                        }
                        // Reopens the gate in onMotionUpdate, so at most one tilt reading is taken
                        // per pass of the loop.
                        isRenderingChange = false
                    }
                    try {
                        Thread.sleep(5)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }
    }

    /**
     * The array is kept by reference, not copied, and needs at least two entries because the loop
     * reads indices 0 and 1. Readings that arrive before the current frame finishes are dropped,
     * not queued.
     */
    fun onMotionUpdate(values: FloatArray) {


        if(!isRenderingChange) {
            isRenderingChange = true
            tiltValues = values

            for (v in overlayViews) {
                v.onMotionUpdate(values)
            }
        }
    }
}
