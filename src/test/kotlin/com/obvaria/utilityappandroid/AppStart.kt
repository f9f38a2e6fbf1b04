/*
 * Starts the app the way the launcher would, and prints what its first screen shows. It asks the
 * package manager for the launch intent, builds that activity through Robolectric's lifecycle, and
 * idles the main looper so that posted work runs. It then walks the view tree from the window's
 * decor view, printing each shown view that has an app resource id with its id name, its class
 * and, for text views, its text or bracketed hint.
 */
package com.obvaria.utilityappandroid

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under its host here, Robolectric: with the school's server stand-in running, it
 * launches the manifest's launcher activity and prints the screen. Not in the default test run:
 * `mvn -B -ntp test -Dtest=AppStart`.
 */
class AppStart : AppTest() {

    @Test
    fun start() {
        // The class comes from the manifest's launcher entry, so the test follows whichever
        // activity is declared there.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen of ${launcher.simpleName}:")
        printShown(activity.window.decorView)
    }

    private fun printShown(view: View) {
        if (!view.isShown) return
        // Keeps to ids whose top byte is 0x7f, the package byte Android gives an app's own
        // resources, so getResourceEntryName finds a name. Other views are not printed, but their
        // children are still visited.
        if (view.id ushr 24 == 0x7f) {
            // An empty field prints its hint in brackets, or [] when it has no hint.
            val text = (view as? TextView)?.let { if (it.text.isEmpty()) "[${it.hint ?: ""}]" else it.text }
            println("  ${view.resources.getResourceEntryName(view.id)} (${view.javaClass.simpleName}) ${text ?: ""}")
        }
        // Children are visited in index order. A hidden group stops the walk at the isShown check.
        if (view is ViewGroup) (0 until view.childCount).forEach { printShown(view.getChildAt(it)) }
    }
}
