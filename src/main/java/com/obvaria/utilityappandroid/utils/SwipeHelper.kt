/*
 * Adds a left swipe to a RecyclerView that leaves one row open with buttons drawn in the space it
 * uncovers. ItemTouchHelper tracks the swipe and calls onSwiped and onChildDraw, while a touch
 * listener registered first catches taps on the open row's buttons. They share state:
 * swipedPosition is the open row (-1 for none), buttons holds that row's buttons, and
 * pressedButton is the button hit by a tap in progress (-1 for none). close() resets all three and
 * rebinds the row.
 */
package com.obvaria.utilityappandroid.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.MotionEvent

/**
 * Swiping a row to the left leaves it open over the buttons that instantiateUnderlayButton gives
 * for it, side by side in the order added. A tap on a button calls its listener with the row's
 * adapter position and closes the row; a tap elsewhere, or a swipe of another row, closes it.
 */
abstract class SwipeHelper(private val context: Context, private val recyclerView: RecyclerView) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * 80dp in pixels. At density 2 that is 160 px, so a row with two buttons opens by 320 px.
     */
    private val buttonWidth = 80 * context.resources.displayMetrics.density
    private var swipedPosition = -1
    private var buttons: MutableList<UnderlayButton> = ArrayList()
    private var pressedButton = -1

    init {
        // Added before the ItemTouchHelper, so that a tap on an open row's buttons reaches them first.
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (pressedButton >= 0) {
                    // The rest of a tap that began on a button: taken here until the finger lifts.
                    if (e.actionMasked == MotionEvent.ACTION_UP) {
                        // The position and button are read before close() resets them, and the
                        // listener runs only after the row has been reset.
                        val position = swipedPosition
                        val button = buttons[pressedButton]
                        close()
                        button.clickListener.onClick(position)
                    }
                    // Returning true for every event of the tap keeps the rest of the gesture from
                    // the ItemTouchHelper and the list.
                    return true
                }
                // Only a new touch while a row is open is examined here. Moves, and every touch
                // while no row is open, pass through.
                if (swipedPosition < 0 || e.actionMasked != MotionEvent.ACTION_DOWN) return false
                val row = rv.findViewHolderForAdapterPosition(swipedPosition)?.itemView
                // Left edge of the button strip. For a row whose right edge is at 1080 px, with
                // two 160 px buttons, the edge is at 760.
                val left = (row?.right ?: 0) - buttons.size * buttonWidth
                if (row != null && e.y >= row.top && e.y < row.bottom && e.x >= left) {
                    // The button index comes from the x offset: x = 900 gives (900 - 760) / 160 =
                    // 0.875, which is button 0. coerceAtMost stops a touch on the very right edge
                    // from giving an index one past the last button.
                    pressedButton = ((e.x - left) / buttonWidth).toInt().coerceAtMost(buttons.size - 1)
                    return true
                }
                // A touch down anywhere else closes the open row and is not consumed, so it can
                // still start a click or a new swipe.
                close()
                return false
            }

            // Once the tap has been intercepted, its later events arrive here and take the same
            // path, so ACTION_UP reaches the branch that calls the button.
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                onInterceptTouchEvent(rv, e)
            }
        })
        ItemTouchHelper(this).attachToRecyclerView(recyclerView)
    }

    abstract fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>)

    /**
     * Does nothing to the adapter when no row is open. Otherwise notifyItemChanged has the adapter
     * rebind the row, which brings it back from its swiped state.
     */
    private fun close() {
        val position = swipedPosition
        swipedPosition = -1
        pressedButton = -1
        if (position >= 0) recyclerView.adapter?.notifyItemChanged(position)
    }

    /**
     * Reordering is never accepted; only LEFT swipes are enabled, in the constructor.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    /**
     * Any row already open is closed before this one is taken. A fresh list is then filled, so the
     * buttons of the old row are not reused.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        close()
        swipedPosition = viewHolder.adapterPosition
        buttons = ArrayList()
        instantiateUnderlayButton(viewHolder, buttons)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        var translationX = dX
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            // An open row keeps the buttons it got when swiped; only a row being dragged asks for new ones.
            val rowButtons = if (viewHolder.adapterPosition == swipedPosition) buttons
                             else ArrayList<UnderlayButton>().also { instantiateUnderlayButton(viewHolder, it) }
            // The row slides no further than its buttons: dX = -600 with two 160 px buttons is
            // clamped to -320.
            translationX = Math.max(dX, -rowButtons.size * buttonWidth)
            val row = viewHolder.itemView
            // Each button's width comes from the slide so far, so all the buttons widen together
            // while the row opens. At -100 px with two buttons, each is 50 px wide.
            val width = -translationX / rowButtons.size
            rowButtons.forEachIndexed { i, button ->
                val left = row.right + translationX + i * width
                button.draw(c, RectF(left, row.top.toFloat(), left + width, row.bottom.toFloat()), context)
            }
        }
        // The clamped slide is passed on, so the row view itself stops where the buttons end.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive)
    }

    interface UnderlayButtonClickListener {
        fun onClick(i: Int)
    }

    class UnderlayButton(val text: String, val imageResId: Int, val color: Int,
                         val clickListener: UnderlayButtonClickListener) {

        fun draw(c: Canvas, rect: RectF, context: Context) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = color
            c.drawRect(rect, paint)
            // An imageResId of 0 means no icon. The text is then centred vertically, instead of
            // sitting in the lower quarter of the button.
            if (imageResId != 0) {
                val image = ContextCompat.getDrawable(context, imageResId)!!
                // The icon is a third of the row's height, centred across the button, with its
                // centre one icon size below the top. A 150 px row gets a 50 px icon centred 50 px
                // down.
                val size = (rect.height() / 3).toInt()
                val x = rect.centerX().toInt()
                val y = (rect.top + size).toInt()
                image.setBounds(x - size / 2, y - size / 2, x + size / 2, y + size / 2)
                image.draw(c)
            }
            paint.color = Color.WHITE
            // 14sp in pixels, so the text follows the user's font scale.
            paint.textSize = 14 * context.resources.displayMetrics.scaledDensity
            paint.textAlign = Paint.Align.CENTER
            // With an icon, the baseline sits a quarter of the height above the bottom. Without
            // one, ascent is negative, so subtracting half of descent + ascent centres the glyphs
            // on centerY.
            val baseline = if (imageResId != 0) rect.bottom - rect.height() / 4 else rect.centerY() - (paint.descent() + paint.ascent()) / 2
            c.drawText(text, rect.centerX(), baseline, paint)
        }
    }
}
