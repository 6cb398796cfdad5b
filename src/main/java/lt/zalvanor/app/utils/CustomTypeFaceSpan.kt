/*
 * Swaps a paint's typeface for a given one, and both drawing and measuring pass through one helper
 * so layout and rendering agree.
 */
package lt.zalvanor.app.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

    class CustomTypeFaceSpan(family: String?, private val newType: Typeface) : TypefaceSpan(family) {

        override fun updateDrawState(ds: TextPaint) {
            applyCustomTypeFace(ds, newType)
        }

        override fun updateMeasureState(paint: TextPaint) {
            applyCustomTypeFace(paint, newType)
        }

        companion object {

            private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
                val oldStyle: Int
                val old = paint.typeface
                // A paint with no typeface counts as NORMAL, so nothing is faked.
                oldStyle = old?.style ?: Typeface.NORMAL

                // Styles of the previous typeface that the new one lacks are simulated
                val fake = oldStyle and tf.style.inv()
                // For example, an old BOLD_ITALIC style (3) against a new NORMAL typeface (0)
                // gives 3, which fakes both bold and italic. A new BOLD typeface (1) instead gives
                // 2, which fakes only the italic.
                if (fake and Typeface.BOLD != 0) {
                    paint.isFakeBoldText = true
                }

                if (fake and Typeface.ITALIC != 0) {
                    paint.textSkewX = -0.25f
                }

                paint.typeface = tf
            }
        }
}
