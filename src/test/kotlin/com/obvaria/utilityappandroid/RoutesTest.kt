/*
 * Tests RoutesActivity: the routes list and its icons, pull to reload, creating a route from the
 * dialog, editing and deleting through SwipeHelper's buttons, and opening a route's map and
 * reloading on return. Swipes and taps are sent as MotionEvent sequences through the RecyclerView,
 * so they pass through SwipeHelper's touch listener and the ItemTouchHelper as a finger's would.
 * Failures are caused by expiring the token, removing routes on the server, or stopping it, and
 * each must end in a toast or a reloaded list.
 */
package com.obvaria.utilityappandroid

import android.Manifest
import android.app.Activity
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.obvaria.utilityappandroid.models.Route
import com.obvaria.utilityappandroid.ui.MapActivity
import com.obvaria.utilityappandroid.ui.RoutesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class RoutesTest : AppTest() {

    /**
     * The resource id the drawable was created from, read through Robolectric's shadow, so icons
     * can be compared as ids.
     */
    private fun icon(drawable: Drawable?) = drawable?.let { shadowOf(it).createdFromResId }

    /** A finger's drag across the view, from (x1, y) to (x2, y), or a tap where both are the same. */
    private fun drag(view: RecyclerView, x1: Float, x2: Float, y: Float) {
        // Every event shares this down time, as the events of one gesture do.
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, time: Long) = view.dispatchTouchEvent(MotionEvent.obtain(start, time, action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, x1, start)
        // Ten moves, 20 ms apart, make a gradual drag across the row. When x1 equals x2, every
        // move stays in place, so the gesture is a tap.
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 10, start + step * 20L)
        send(MotionEvent.ACTION_UP, x2, start + 220)
        // A second of looper time lets the swipe animation finish and onSwiped run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Swipes the row open and taps its underlay button: 0 is Delete, 1 is Edit. */
    private fun swipeAndTap(routes: RoutesActivity, position: Int, button: Int) {
        val row = row(routes, position).itemView
        val y = (row.top + row.bottom) / 2f
        // Drags from near the right edge to near the left edge, across almost the whole row.
        drag(rows(routes), row.right - 10f, row.left + 10f, y)
        val buttonWidth = 80 * app.resources.displayMetrics.density
        // Centre of the chosen button. For a 1080 px row with two 160 px buttons, Delete (0) is at
        // 1080 - 320 + 80 = 840, and Edit (1) at 1000. In SwipeHelper these give (840 - 760) / 160
        // = 0 and 1.
        val x = row.right - (2 - button) * buttonWidth + buttonWidth / 2
        // A tap, with down and up at the same point, which SwipeHelper's listener takes.
        drag(rows(routes), x, x, y)
    }

    @Test
    fun listShowsEachRouteWithItsIconAndPullingReloads() {
        val routes = signIn()
        assertEquals("Morning route", row(routes, 0).lblTitle.text.toString())
        assertEquals("inbound", row(routes, 0).lblType.text.toString())
        assertEquals(View.INVISIBLE, row(routes, 0).imgNoStops.visibility)
        assertEquals(View.VISIBLE, row(routes, 1).imgNoStops.visibility)
        // A route without stops and a route with broken stops get different icons; the first route
        // has its icon hidden.
        assertEquals(R.drawable.route_without_stop_icon, icon(row(routes, 1).imgNoStops.drawable))
        assertEquals(View.VISIBLE, row(routes, 2).imgNoStops.visibility)
        assertEquals(R.drawable.icon_route_broken, icon(row(routes, 2).imgNoStops.drawable))

        server.routes.removeAt(0)
        val refresh = routes.findViewById<SwipeRefreshLayout>(R.id.swipe_reload)
        // The listener is read from SwipeRefreshLayout's private field, so a refresh runs without
        // a pull gesture.
        val listener = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener")
        listener.onRefresh()
        waitUntil { rows(routes).childCount == 2 }
        assertEquals("Afternoon route", row(routes, 0).lblTitle.text.toString())

        // With an unknown token, the reload fails with the server toast and the spinner stops.
        // With the server down, it must stop as well.
        expireToken()
        listener.onRefresh()
        waitUntil { !refresh.isRefreshing }
        assertEquals(app.getString(R.string.error_server), toast())
        server.stop()
        listener.onRefresh()
        waitUntil { !refresh.isRefreshing }
    }

    @Test
    fun addButtonCreatesARouteOnceNameAndTypeAreGiven() {
        val routes = signIn()
        routes.findViewById<View>(R.id.btnAddRoute).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val send = dialog.findViewById<Button>(R.id.btnSend)
        // With no name, the send is refused with a toast. With a name but no type, the dialog
        // stays open.
        send.performClick()
        assertEquals(app.getString(R.string.all_fields_are_required), toast())
        dialog.findViewById<EditText>(R.id.txtName).setText("Evening route")
        send.performClick()
        assertTrue(dialog.isShowing)

        dialog.findViewById<RadioButton>(R.id.rbFree).isChecked = true
        dialog.findViewById<CheckBox>(R.id.checkBoxLate).isChecked = true
        send.performClick()
        assertFalse(dialog.isShowing)
        waitUntil { rows(routes).childCount == 4 }
        // The new route gets the next id, the dialog's colour, the free type, is_late 1 from the
        // ticked box, and no stops.
        assertEquals(Route(4, "Evening route", "2980b9", "free", 1, ArrayList()), server.routes.last())

        expireToken()
        ShadowToast.reset()
        routes.findViewById<View>(R.id.btnAddRoute).performClick()
        ShadowDialog.getLatestDialog().run {
            findViewById<EditText>(R.id.txtName).setText("Night route")
            findViewById<RadioButton>(R.id.rbFree).isChecked = true
            findViewById<Button>(R.id.btnSend).performClick()
        }
        // The failed create is observed through the count of toasts since the reset, and none of
        // them may be the success message.
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertFalse(ShadowToast.showedToast(app.getString(R.string.route_created_successfully)))
    }

    @Test
    fun swipeAndEditSavesTheRoute() {
        val routes = signIn()
        // Edit on the third route opens the dialog filled from that route.
        swipeAndTap(routes, 2, 1)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.edit_route), dialog.findViewById<TextView>(R.id.lblTitle).text.toString())
        assertEquals("Crossing route", dialog.findViewById<EditText>(R.id.txtName).text.toString())
        assertTrue(dialog.findViewById<RadioButton>(R.id.rbP2P).isChecked)
        assertFalse(dialog.findViewById<CheckBox>(R.id.checkBoxLate).isChecked)

        dialog.findViewById<EditText>(R.id.txtName).setText("Crossing route B")
        dialog.findViewById<RadioButton>(R.id.rbOutbound).isChecked = true
        dialog.findViewById<CheckBox>(R.id.checkBoxLate).isChecked = true
        dialog.findViewById<Button>(R.id.btnSend).performClick()
        waitUntil { row(routes, 2).lblTitle.text.toString() == "Crossing route B" }
        val saved = server.routes[2]
        // Editing keeps the route's two stops, while its type and late flag change.
        assertEquals(listOf("outbound", 1, 2), listOf(saved.type, saved.isLate, saved.stops.size))

        // With the route gone on the server, the save fails: the error toast shows and the list
        // reloads to two rows.
        server.routes.removeAt(2)
        swipeAndTap(routes, 2, 1)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnSend).performClick()
        waitUntil { rows(routes).childCount == 2 }
        assertEquals(app.getString(R.string.error_server), toast())
    }

    @Test
    fun swipeAndDeleteRemovesTheRoute() {
        val routes = signIn()
        swipeAndTap(routes, 1, 0)
        waitUntil { rows(routes).childCount == 2 }
        // Deleting position 1 removes the route with id 2. The other routes keep their ids, though
        // their positions shift.
        assertEquals(listOf(1, 3), server.routes.map { it.idroute })
        assertEquals("Crossing route", row(routes, 1).lblTitle.text.toString())

        // Deleting a route already gone on the server still reloads the list, to one row, and
        // shows the error toast.
        server.routes.removeAt(0)
        swipeAndTap(routes, 0, 0)
        waitUntil { rows(routes).childCount == 1 }
        assertEquals(app.getString(R.string.error_server), toast())
    }

    @Test
    fun tappingARowOpensItsMapAndComingBackReloads() {
        val routes = signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        row(routes, 0).itemView.performClick()
        // The row starts the map for a result, so the intent is taken from the for-result queue
        // and the activity is built by hand.
        val started = shadowOf(routes).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(MapActivity::class.java, started).setup()
        val map = controller.get()
        assertEquals("Morning route", map.findViewById<TextView>(R.id.lblNameRoute).text.toString())

        server.routes.removeAt(2)
        // Back from the map sets RESULT_OK. Passing that result to the routes activity triggers a
        // reload that shows the removal.
        map.findViewById<View>(R.id.imgBack).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)
        shadowOf(routes).receiveResult(started, shadowOf(map).resultCode, null)
        waitUntil { rows(routes).childCount == 2 }

        // The map registers for location updates while it is alive and must drop them when it is
        // destroyed.
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        assertTrue(locations.locationUpdateListeners.isNotEmpty())
        controller.destroy()
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }
}
