package au.gov.brarero.abtc.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import au.gov.brarero.abtc.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Holographic Image view.
 *
 * Runs as an ImageView and draws a colour gradient over its content, or over a tiled overlay built via a LinearLayout and drawBitmap.
 *
 */
class HolographicImageView : AppCompatImageView {

    // region properties
    // parameters that determine how the colours are painted.
    enum class HolographicGradientColourSet {FOREGROUND, BACKGROUND}
    enum class HolographicGradientType {HORIZONTAL, RADIAL}

    var colourSet: HolographicGradientColourSet?
    var gradientType: HolographicGradientType?
    var colourBandLengths: FloatArray?

    // values that will be set when the view is initialised or the orientation sensor changes.
    private var translateXStart = 0F
    private var translateYStart = 0F

    private var gradientLayerStartX = 0F
    private var gradientLayerStartY = 0F
    private var gradientLayerEndX = 0F
    private var gradientLayerEndY = 0F

    // whether the view should render its own change
    var shouldRenderOwnChange: Boolean = false

    // bitmap of the tiled overlay
    private var overlayBitmap: Bitmap? = null

    // cached collections of colours for the rings (as int ARGB) we use for our pattern in the FOREGROUND
    val FOREGROUND_PATTERN_COLOURS by lazy {
        // The transparent last colour makes the outermost ring fade out instead of clamping to a
        // solid colour.
        intArrayOf(
                resources.getColor(R.color.APEC_dark_red, null),
                resources.getColor(R.color.APEC_light_red, null),
                resources.getColor(R.color.APEC_dark_orange, null),
                resources.getColor(R.color.APEC_light_orange, null),
                resources.getColor(R.color.APEC_yellow, null),
                resources.getColor(android.R.color.white, null),
                resources.getColor(R.color.APEC_dark_green, null),
                resources.getColor(R.color.APEC_light_green, null),
                resources.getColor(R.color.APEC_dark_blue, null),
                resources.getColor(R.color.APEC_light_blue, null),
                resources.getColor(R.color.APEC_dark_purple, null),
                resources.getColor(R.color.APEC_light_purple, null),
                Color.TRANSPARENT // transparent end colour
        )
    }

    // cached collection of pastel colours for the rings (as int ARGB) we use for our pattern in the BACKGROUND
    val BACKGROUND_PATTERN_COLOURS by lazy {
        intArrayOf(
                resources.getColor(R.color.APEC_background_red, null),
                resources.getColor(R.color.APEC_background_orange, null),
                resources.getColor(R.color.APEC_background_yellow, null),
                resources.getColor(R.color.APEC_background_green, null),
                resources.getColor(R.color.APEC_background_light_blue, null),
                resources.getColor(R.color.APEC_background_dark_blue, null)
        )
    }

    // bitmap + canvas that will be drawn into by the superclass drawing methods; the canvas is
    // moved onto each new outBitmap
    private val outCanvas by lazy { Canvas(outBitmap) }
    private var outBitmap: Bitmap
    // endregion properties

    // region constructors
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, gradientType: HolographicGradientType? = HolographicGradientType.HORIZONTAL, colourSet: HolographicGradientColourSet? = HolographicGradientColourSet.BACKGROUND, colourBandLengths: FloatArray? = null, shouldRenderOwnChange: Boolean = false) : super(context, attrs, defStyleAttr) {
        this.gradientType = gradientType
        this.colourSet = colourSet
        this.colourBandLengths = colourBandLengths
        this.shouldRenderOwnChange = shouldRenderOwnChange

        gradientColourSet = intArrayOf()
        gradientPaint = Paint()

        // The view has no size yet while it is being constructed, so a 1x1 bitmap stands in until
        // onSizeChanged or drawOverlay replaces it with one of the real size.
        outBitmap = if (this.width < 1 && this.height < 1) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        }

        // Any value other than FOREGROUND, including null, falls back to the background colours.
        gradientColourSet = if (this.colourSet == HolographicGradientColourSet.FOREGROUND) {
            FOREGROUND_PATTERN_COLOURS
        } else {
            BACKGROUND_PATTERN_COLOURS
        }

        // The paint is built last because it reads gradientColourSet and the band lengths assigned
        // above.
        gradientPaint = generatePaint()
    }
    // endregion constructors

    // region Gradient generation
    private lateinit var gradientPaint: Paint
    private var gradientColourSet: IntArray = intArrayOf()

    var widthForDrawing = 0F
    var heightForDrawing = 0F

    private fun generatePaint(): Paint {
        return Paint().apply {
            when (gradientType) {
                HolographicGradientType.HORIZONTAL -> {
                    try {
                        // the range of colours and band lengths will be squeezed to a width adjusted.
                        shader = LinearGradient(
                            0f,
                            0f,
                            (widthForDrawing * 1.75).toFloat(),
                            0f,
                            gradientColourSet,
                            colourBandLengths,
                            Shader.TileMode.CLAMP
                        )
                    } catch (ex: Exception) {
                        Log.d("**", "Horizontal paint init failed")
                    }
                    // SRC_ATOP paints the gradient only where content already has alpha and keeps
                    // that content showing underneath.
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
                }

                HolographicGradientType.RADIAL -> {
                    try {
                        // A radial gradient needs a positive radius, so a 1px placeholder is used
                        // before any size is known.
                        shader = if (widthForDrawing < 1F && heightForDrawing < 1F) {
                            RadialGradient(
                                0f,
                                0f,
                                1f,
                                gradientColourSet,
                                colourBandLengths,
                                Shader.TileMode.CLAMP,
                            )
                        } else {
                            RadialGradient(
                                widthForDrawing / 2,
                                heightForDrawing / 2,
                                widthForDrawing * 3,
                                gradientColourSet,
                                colourBandLengths,
                                Shader.TileMode.CLAMP,
                            )
                        }
                    } catch (ex: Exception) {
                        Log.d("**", "Radial paint init failed")
                    }
                    // SRC_IN keeps only the gradient, clipped to the alpha of what was already
                    // drawn.
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                }

                else -> System.out.println("** Didn't find gradient type")
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Sizes below one pixel are taken from the laid-out view. Sizes already set by drawOverlay
        // are kept, so the gradient stays matched to the overlay bitmap rather than to the view.
        widthForDrawing = if (widthForDrawing < 1F) width.toFloat() else widthForDrawing
        heightForDrawing = if (heightForDrawing < 1F) height.toFloat() else heightForDrawing

        // The bitmap is recreated at the drawing size so the composited output covers the whole
        // area; at least 1x1, as in the constructor, while a side is zero.
        outBitmap =
            Bitmap.createBitmap(widthForDrawing.toInt().coerceAtLeast(1), heightForDrawing.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        outCanvas.setBitmap(outBitmap)

        gradientPaint = generatePaint()
    }
    // endregion Gradient generation

    // region overlay generation

    private fun drawOverlay(
        width: Int,
        height: Int,
        sourceDrawable: Drawable?,
        alphaLevel: Float? = null,
        itemPadding: IntArray,
        rowMargins: IntArray,
        rowPadding: IntArray,
        rowsToDraw: Int = 4,
        columnsToDraw: Int = 5,
    ) {
        val containerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }

        // Rows and columns count from 1. A count of zero or less adds nothing, leaving a
        // transparent bitmap.
        for (row in 1..rowsToDraw) {
            // Create an inner LinearLayout to hold the ImageViews
            val rowLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = (LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { params ->
                    params.setMargins(
                        rowMargins.getOrElse(0) { 0 },
                        rowMargins.getOrElse(1) { 0 },
                        rowMargins.getOrElse(2) { 0 },
                        rowMargins.getOrElse(3) { 0 },
                    )
                })
            }

            // Add the items into the rowLayout
            for (col in 1..columnsToDraw) {
                val item = ImageView(context).apply {
                    this.setImageDrawable(sourceDrawable)
                    this.alpha = alphaLevel ?: 1.0f
                    this.setPadding(
                        itemPadding.getOrElse(0) { 0 },
                        itemPadding.getOrElse(1) { 0 },
                        itemPadding.getOrElse(2) { 0 },
                        itemPadding.getOrElse(3) { 0 },
                    )
                    this.scaleType = ImageView.ScaleType.MATRIX
                }

                rowLayout.addView(item)
            }

            // Don't add padding to the bottom of the last row when adding it to container layout
            if (row != rowsToDraw) {
                rowLayout.setPadding(
                    rowPadding.getOrElse(0) { 0 },
                    rowPadding.getOrElse(1) { 0 },
                    rowPadding.getOrElse(2) { 0 },
                    rowPadding.getOrElse(3) { 0 },
                )
            }

            containerLayout.addView(rowLayout)
        }

        containerLayout.setPadding(0,0,0,0)
        val containerBitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(containerBitmap)
        // Measuring with EXACTLY forces the container to the requested bitmap size, whatever its
        // content wraps to.
        containerLayout.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        containerLayout.layout(
            containerLayout.left,
            containerLayout.top,
            containerLayout.right,
            containerLayout.bottom,
        )
        // The container is drawn offscreen into its own bitmap and is never attached to the view
        // hierarchy.
        containerLayout.draw(canvas)

        overlayBitmap = containerBitmap
        // The output bitmap and drawing size are matched to the overlay. The paint is then
        // regenerated so the gradient spans the overlay.
        outBitmap = Bitmap.createBitmap(overlayBitmap!!.width, overlayBitmap!!.height, Bitmap.Config.ARGB_8888)
        outCanvas.setBitmap(outBitmap)
        widthForDrawing = overlayBitmap!!.width.toFloat()
        heightForDrawing = overlayBitmap!!.height.toFloat()

        gradientPaint = generatePaint()
    }

    suspend fun drawOverlayForText(width: Int, height: Int, sourceDrawable: Drawable?, alphaLevel: Float? = null) {
        // set paddings for the ImageView items at the left, top, right and bottom
        val itemPaddingForText =  intArrayOf(
            resources.getDimension(R.dimen.watermark_text_padding_between).toInt(),
            0,
            resources.getDimension(R.dimen.watermark_text_padding_between).toInt(),
            0,
        )

        // set margins for the row LayoutParams (will be added to layout when bitmap is drawn)
        val rowMarginsForText =  intArrayOf(
            0,
            resources.getDimension(R.dimen.watermark_text_row_top_offset).toInt(),
            0,
            0,
        )

        // set paddings for the rows at the left, top, right and bottom
        val rowPaddingForText =  intArrayOf(
            0 /* left */,
            0 /* top */,
            0 /* right */,
            // bottom padding for all rows but the last
            resources.getDimension(R.dimen.watermark_text_row_padding).toInt() /* bottom */,
        )

        // The layout and bitmap work runs on the IO dispatcher instead of the caller's context.
        withContext(Dispatchers.IO) {
            drawOverlay(width, height, sourceDrawable, alphaLevel, itemPaddingForText, rowMarginsForText, rowPaddingForText)
        }
    }

    suspend fun drawOverlayForLogo(width: Int, height: Int, sourceDrawable: Drawable?, alphaLevel: Float? = null) {
        // set paddings for the ImageView items at the left, top, right and bottom
        val itemPaddingForLogo =  intArrayOf(
            resources.getDimension(R.dimen.watermark_icon_padding_between).toInt(),
            0,
            resources.getDimension(R.dimen.watermark_icon_padding_between).toInt(),
            resources.getDimension(R.dimen.watermark_icon_padding_bottom).toInt(),
        )

        // set margins for the row LayoutParams (will be added to layout when bitmap is drawn)
        val rowMarginsForLogo =  intArrayOf(
            resources.getDimension(R.dimen.watermark_icon_overlay_left_margin).toInt(),
            0,
            0,
            0,
        )

        // set paddings for the rows at the left, top, right and bottom
        val rowPaddingForLogo =  intArrayOf(
            0 /* left */,
            0 /* top */,
            0 /* right */,
            // bottom padding for all rows but the last
            resources.getDimension(R.dimen.watermark_icon_row_padding).toInt() /* bottom */,
        )

        withContext(Dispatchers.IO) {
            drawOverlay(width, height, sourceDrawable, alphaLevel, itemPaddingForLogo, rowMarginsForLogo, rowPaddingForLogo)
        }
    }
    // endregion

    fun setGradientParameters(
        newGradientType: HolographicGradientType,
        newGradientColourSet: HolographicGradientColourSet,
        newColourBandLengths: FloatArray? = null,
    ) {
        gradientType = newGradientType
        // Only the resolved colour array changes here; the colourSet property keeps its earlier
        // value.
        gradientColourSet =
            when (newGradientColourSet) {
            HolographicGradientColourSet.FOREGROUND -> FOREGROUND_PATTERN_COLOURS
            HolographicGradientColourSet.BACKGROUND -> BACKGROUND_PATTERN_COLOURS
        }
        colourBandLengths = newColourBandLengths
        // The paint is rebuilt because the shader captures the type, colours and band lengths when
        // it is created.
        gradientPaint = generatePaint()
    }

    fun onMotionUpdate(values: FloatArray) {
        gradientLayerStartX =
            if (gradientType == HolographicGradientType.HORIZONTAL) {
                // The horizontal start follows values[1] in units of 1/180 of the width. For
                // example, with values[1] = 90 and width 100, the start is -50 + 50 = 0 and the
                // end is 200.
                0 - widthForDrawing / 2 + values[1] / 180 * widthForDrawing
            } else {
                0F
            }
        gradientLayerEndX = gradientLayerStartX + 2 * widthForDrawing

        // The radial offset builds up across updates at five times each reading. It is clamped to
        // ±3 widths horizontally and ±5 heights vertically.
        translateXStart += values[1] * 5
        if (translateXStart > widthForDrawing * 3) {
            translateXStart = widthForDrawing * 3
        } else if (translateXStart < -widthForDrawing * 3) {
            translateXStart = -widthForDrawing * 3
        }

        translateYStart += values[0] * 5
        if (translateYStart > heightForDrawing * 5) {
            translateYStart = heightForDrawing * 5
        } else if (translateYStart < -heightForDrawing * 5) {
            translateYStart = -heightForDrawing * 5
        }

        // Check if we almost didn't move the phone at all. If that's the case, reset the background center to default.
        if ((Math.abs(values[0]) + Math.abs(values[1]) - 10) * 10 <= 60) {
            translateXStart = 0F
            translateYStart = 0F
        }
    }

    fun renderUpdatedBitmap(): Bitmap {
        // The bitmap is wiped on every render so pixels from the previous frame do not show
        // through the new one.
        outBitmap.eraseColor(Color.TRANSPARENT)
        outCanvas.apply {
            drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            if (overlayBitmap != null) {
                drawBitmap(overlayBitmap!!, 0F, 0F, null)
            } else {
                // The image content alone, as onDraw below draws it; the superclass draw would run
                // the overridden onDraw and lay the gradient on twice.
                super@HolographicImageView.onDraw(outCanvas)
            }
        }
        // The gradient has to come after the content because its transfer mode composites against
        // what is already in the bitmap.
        drawGradient(outCanvas)

        return outBitmap
    }

    override fun onDraw(canvas: Canvas) {
        outBitmap.eraseColor(Color.TRANSPARENT)
        outCanvas.apply {
            drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            if (overlayBitmap != null) {
                drawBitmap(overlayBitmap!!, 0F, 0F, null)
            } else {
                super@HolographicImageView.onDraw(outCanvas)
            }
        }
        drawGradient(outCanvas)
        // The finished bitmap is copied onto the real canvas in one call, so the gradient's
        // transfer mode only ever acts on this view's own pixels.
        canvas.drawBitmap(outBitmap, 0F, 0F, null)
    }

    private fun drawGradient(canvas: Canvas) {
        // save current state and translate. set the gradient as paint and draw layer.
        // reset to previous state.
        when (gradientType) {
            HolographicGradientType.HORIZONTAL -> {
                canvas.apply {
                    save()
                    // Only the horizontal start moves this layer. The radial offset applies only
                    // to the RADIAL branch.
                    translate(gradientLayerStartX, 0F)
                    drawPaint(gradientPaint)
                    // Restoring undoes the translation so later drawing on the same canvas is not
                    // shifted.
                    restore()
                }
            }

            HolographicGradientType.RADIAL -> {
                canvas.apply {
                    save()
                    translate(translateXStart, translateYStart)
                    drawPaint(gradientPaint)
                    restore()
                }
            }
            else -> System.out.println("** drawGradient gradient not found")
        }
    }
}
