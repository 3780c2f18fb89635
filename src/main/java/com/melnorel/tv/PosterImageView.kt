package com.melnorel.tv

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** A poster that takes the 2:3 height of whatever width its card gives it (RowAdapter's WRAP_CONTENT). */
class PosterImageView(context: Context) : ImageView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, width * 3 / 2)
    }
}

/**
 * A recycled card is rebound while detached; when it comes back its poster is loaded again from the
 * title at its position.
 */
class PosterAttachListener(
    private val poster: PosterImageView,
    private val activity: NativeTvNavigationActivity,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        val card = poster.parent as? LinearLayout ?: return
        val list = card.parent as? androidx.recyclerview.widget.RecyclerView ?: return
        val item = activity.visibleVod.getOrNull(list.getChildAdapterPosition(card)) ?: return
        if ((card.getChildAt(1) as? TextView)?.text?.contains(item.name) == true) activity.bindArtwork(poster, item.poster)
    }

    override fun onViewDetachedFromWindow(view: View) {
        poster.setImageDrawable(null)
    }
}
