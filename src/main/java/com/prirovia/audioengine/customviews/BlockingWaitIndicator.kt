/*
 * Full-screen overlay that shows a progress spinner and a message inside a white rounded box while
 * blocking touches to the views beneath it. It starts hidden. Callers toggle it with showWaiting
 * and set its text with setMessage, and both rely on the views that initialize finds.
 */
package com.prirovia.audioengine.customviews

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.prirovia.audioengine.R
import com.prirovia.audioengine.utilities.Utilities

class BlockingWaitIndicator : ConstraintLayout {
    lateinit var progress : ProgressBar
    lateinit var blocker : Button
    lateinit var messageTV: AppCompatTextView

    constructor(context: Context) : this(context, null)
    /**
     * The one-argument constructor reaches initialize through this one. The three-argument
     * constructor on its own does not call it, so the lateinit views stay unset.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        initialize()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun initialize() {
        // In the layout editor nothing is inflated, so the views stay unset and the overlay is not
        // hidden.
        if (isInEditMode) {
            return
        }
        // Because the layout is attached to this view, inflate returns this view itself, which is
        // why the cast to ConstraintLayout holds.
        val rootView = inflate(context, R.layout.blocking_wait_indicator, this) as ConstraintLayout
        progress = rootView.findViewById(R.id.progress)
        blocker = rootView.findViewById(R.id.blocker)
        messageTV = rootView.findViewById(R.id.message)

        visibility = View.GONE

        // Swallow taps so the views underneath can't be touched while waiting
        blocker.setOnClickListener{}

        val centerLayout = rootView.findViewById<ConstraintLayout>(R.id.centerLayout)
        val border = GradientDrawable()
        border.shape = GradientDrawable.RECTANGLE
        border.setColor(Color.WHITE)
        border.cornerRadius = Utilities.dpToPixels(10).toFloat()
        centerLayout.background = border
    }

    fun setMessage(message: String) {
        messageTV.text = message
    }
    /**
     * GONE, unlike INVISIBLE, also stops the blocker button from taking touches, so the views
     * underneath respond again.
     */
    fun showWaiting(waiting: Boolean) {
        visibility = if (waiting) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}
