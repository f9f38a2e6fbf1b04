/*
 * Small helpers used across the app: the preferences file name and writing a string into it, the
 * signed-in user held in a top-level variable for the life of the process, short toasts, and
 * drawing a view into a bitmap.
 */
package com.obvaria.utilityappandroid.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Toast
import com.obvaria.utilityappandroid.models.User

/** The preferences file that LoginActivity reads. */
const val PREFS_FILENAME = "SHARED_PREFERENCES"

/** The signed-in user. */
var user: User? = null

/**
 * apply() writes to disk in the background and returns at once, and reads made right after it see
 * the new value.
 */
fun putStringPref(key: String, value: String, context: Context) {
    context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
}

/**
 * Shows the same short toast as showSuccessToast; the two differ only in name.
 */
fun showFailToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

fun showSuccessToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** The view drawn into a new Bitmap, measured and laid out first so that it has a size while not shown. */
fun View.loadBitmapFromView(): Bitmap {
    // UNSPECIFIED lets the view take the size it asks for, with no bound; the 0 size is ignored in
    // this mode.
    val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    measure(spec, spec)
    layout(0, 0, measuredWidth, measuredHeight)
    val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    return bitmap
}
