/*
 * Draws a darkened overlay with a transparent window that marks a crop area. Once the view is laid
 * out, a posted block sizes and centres the window rectangle from the mWidth by mHeight aspect
 * given to the four-argument constructor. Without a mask URL the window is a rectangle cut out
 * with DST_OUT and outlined in white. With a mask URL, a bitmap is loaded off the main thread and
 * placed into the rectangle with a Matrix, so its opaque pixels cut the window instead. The clip
 * size getters read that same rectangle.
 */
package com.belnelix.plugins.image.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import com.bumptech.glide.Glide

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.min

class ClipView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

  private val paint = Paint()
  /**
   * Stays empty until the posted layout block fills it, so the clip size getters return 0 before
   * then.
   */
  val rect: Rect

  private var borderPaint: Paint

  private var mWidth = 0
  private var mHeight = 0

  var mMaskUrl: String? = null
  var mBitmap: Bitmap? = null
  var mMatrix: Matrix? = null

  init {
    // A software layer gives the DST_OUT paint this view's own buffer, so it clears only the dark
    // fill drawn here.
    setLayerType(LAYER_TYPE_SOFTWARE, null)
    borderPaint = Paint()
    borderPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    rect = Rect()
    paint.style = Paint.Style.STROKE
    paint.color = Color.WHITE
    paint.strokeWidth = 2.0f

    // Once laid out, centre the clip area at 80% of the largest fit for the requested aspect ratio
    post {
      // For example, a 1000x800 view with a 4:3 aspect gives min(250, 266.7) * 0.8 = 200, so the
      // window is 800x600 with left 100 and top 100.
      val mScale = min(
        this.width.toFloat() / mWidth,
        this.height.toFloat() / mHeight
      ) * 0.8f
      val imageWidth = mWidth * mScale
      val imageHeight = mHeight * mScale
      rect.left = (this.width / 2 - imageWidth / 2).toInt()
      rect.top = (this.height / 2 - imageHeight / 2).toInt()
      rect.right = (rect.left + imageWidth).toInt()
      rect.bottom = (rect.top + imageHeight).toInt()
      invalidate()

      if (mMaskUrl != null) {
        // A mask that fails to load leaves the plain clip frame.
        GlobalScope.launch(CoroutineExceptionHandler { _, _ ->
          mMaskUrl = null
          postInvalidate()
        }) {
          withContext(Dispatchers.IO) {
            mBitmap = Glide.with(this@ClipView)
              .asBitmap()
              .load(mMaskUrl)
              .submit()
              .get()

            // Scaling comes before translating so the offset is not scaled; the mask fills the
            // rectangle exactly when the bitmap is mWidth by mHeight pixels.
            mMatrix = Matrix()
            mMatrix?.postScale(mScale, mScale)
            mMatrix?.postTranslate(rect.left.toFloat(), rect.top.toFloat())
            this@ClipView.postInvalidate()
          }
        }

      }
    }
  }

  constructor(context: Context?, mWidth: Int, mHeight: Int, mMaskUrl: String?) : this(context, null) {
    this.mWidth = mWidth
    this.mHeight = mHeight
    this.mMaskUrl = mMaskUrl
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    canvas.save()

    // 绘制透明的遮罩，这里请使用禁止硬件加速
    val maskColor = Color.parseColor("#a8000000")
    canvas.drawColor(maskColor)

    if (mMaskUrl != null) {
      if (mBitmap != null && mMatrix != null) {
        // In mask mode nothing is cut until both the bitmap and the matrix exist, so the overlay
        // stays fully dark while loading.
        canvas.drawBitmap(mBitmap!!, mMatrix!!, borderPaint)
      }
    } else {
      canvas.drawRect(rect, borderPaint)
      canvas.drawRect(rect, paint)
    }

    canvas.restore()
  }

  fun getClipWidth(): Int {
    return rect.width()
  }

  fun getClipHeight(): Int {
    return rect.height()
  }
}
