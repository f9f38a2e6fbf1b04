/*
 * Tests MapActivity on the first seeded route. It covers how the stops are drawn, and how the add
 * button, the stop sheet, move mode, typed coordinates and the centre button change the stops on
 * the server or move the camera. openMap signs in, grants location, opens the row and feeds a
 * location fix, then waits until the camera is on that fix, so every test starts from a known
 * centre. Stop edits are checked on the server's copy, after waiting for them to arrive.
 */
package com.obvaria.utilityappandroid

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.AppCompatSeekBar
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.karumi.dexter.DexterActivity
import com.obvaria.utilityappandroid.ui.MapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MapTest : AppTest() {

    /**
     * The fix openMap feeds. The camera stays on it, so stops added with the add button land here.
     */
    private val here = LatLng(36.16, -5.35)

    /**
     * Goes through the shadow LocationManager, so listeners the activity registered receive it as
     * a network fix.
     */
    private fun fix(at: LatLng) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = at.latitude; longitude = at.longitude })

    private fun map(activity: MapActivity) = activity.findViewById<MapView>(R.id.mapView).map

    /** Opens the route's row from the list, with location allowed and a fix where the user is. */
    private fun openMap(position: Int = 0): MapActivity {
        val routes = signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        row(routes, position).itemView.performClick()
        val activity = next(MapActivity::class.java)
        fix(here)
        // The camera follows the first fix, which gives every test the same centre.
        waitUntil { map(activity).cameraPosition.target == here }
        return activity
    }

    private fun stops() = server.routes[0].stops

    private fun openSheet(activity: MapActivity, stop: Int): BottomSheetDialog {
        // Tapping a marker opens that stop's bottom sheet, which is taken as the latest dialog.
        map(activity).tap(map(activity).markers[stop])
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    @Test
    fun mapShowsTheRouteAtTheLocationFix() {
        val activity = openMap()
        assertEquals("Morning route", activity.findViewById<TextView>(R.id.lblNameRoute).text.toString())
        assertEquals("inbound", activity.findViewById<TextView>(R.id.lblTypeRoute).text.toString())
        val map = map(activity)
        val points = stops().map { LatLng(it.latitude, it.longitude) }
        // Marker titles are zero-based indexes, while the sheet shows stop numbers starting at 1.
        assertEquals(listOf("0", "1", "2"), map.markers.map { it.title })
        assertEquals(points, map.markers.map { it.position })
        assertTrue(map.markers.all { it.icon != null })
        // Each stop has a circle with its radius, 100 for every seeded stop.
        assertEquals(listOf(100.0, 100.0, 100.0), map.circles.map { it.radius })
        // A single line joins the stops in list order.
        assertEquals(points, map.polylines.single().points)
    }

    @Test
    fun refusedLocationShowsTheMapAtTheFallbackPoint() {
        val routes = signIn()
        row(routes, 0).itemView.performClick()
        val activity = next(MapActivity::class.java)
        // Without the permission, Dexter starts its own activity to ask for it, and the test
        // denies the request there.
        val dexter = next(DexterActivity::class.java)
        val request = shadowOf(dexter).lastRequestedPermission
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { map(activity).markers.size == 3 }
        // With no fix, the camera goes to the activity's fallback point.
        assertEquals(LatLng(36.141375, -5.352395), map(activity).cameraPosition.target)
        assertEquals(app.getString(R.string.you_need_location_permission), toast())
    }

    @Test
    fun addButtonPutsAStopAtTheCentreAndOverlapsAreShown() {
        val activity = openMap()
        activity.findViewById<View>(R.id.btnAddPoint).performClick()
        // Stop weights run from 1 in list order, so the new stop gets weight 4.
        waitUntil { stops().size == 4 }
        assertEquals(listOf(1, 2, 3, 4), stops().map { it.stop_weight })
        assertEquals(here, LatLng(stops()[3].latitude, stops()[3].longitude))
        // The fourth stop is at a new place, so nothing overlaps yet.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.imgRouteBroken).visibility)

        // A second stop at the same point overlaps the fourth. The broken-route icon and toast
        // appear, but the stop is still saved, which makes five.
        activity.findViewById<View>(R.id.btnAddPoint).performClick()
        waitUntil { activity.findViewById<View>(R.id.imgRouteBroken).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.route_with_broken_stops), toast())
        assertEquals(5, stops().size)

        // With the route removed on the server, the next save fails with the server error toast.
        server.routes.removeAt(0)
        activity.findViewById<View>(R.id.btnAddPoint).performClick()
        waitUntil { toast() == app.getString(R.string.error_server) }
    }

    @Test
    fun stopSheetSavesNameAndRadius() {
        val activity = openMap()
        var sheet = openSheet(activity, 1)
        assertEquals("2", sheet.findViewById<TextView>(R.id.lblNumberStop)!!.text.toString())
        assertEquals("Market", sheet.findViewById<EditText>(R.id.txtNameStop)!!.text.toString())
        // An empty name is refused in the sheet, before any request is sent.
        sheet.findViewById<EditText>(R.id.txtNameStop)!!.setText("")
        sheet.findViewById<View>(R.id.imgSave)!!.performClick()
        assertEquals(app.getString(R.string.name_stop_cant_be_empty), toast())

        sheet = openSheet(activity, 1)
        sheet.findViewById<EditText>(R.id.txtNameStop)!!.setText("Market square")
        // The saved radius equals the seek bar's progress, 50 here.
        sheet.findViewById<AppCompatSeekBar>(R.id.skBar)!!.progress = 50
        sheet.findViewById<View>(R.id.imgSave)!!.performClick()
        waitUntil { toast() == app.getString(R.string.route_update_successful) }
        assertEquals(listOf("Market square", 50), listOf(stops()[1].stop, stops()[1].radius))

        sheet = openSheet(activity, 2)
        sheet.findViewById<AppCompatSeekBar>(R.id.skBar)!!.progress = 80
        // Cancelling the sheet still saves a changed radius, as the wait for 80 shows, and the
        // circles are redrawn with the new radius.
        sheet.cancel()
        waitUntil { stops()[2].radius == 80 }
        assertEquals(listOf(100.0, 50.0, 80.0), map(activity).circles.map { it.radius })
    }

    @Test
    fun stopSheetRemovesTheStop() {
        val activity = openMap()
        openSheet(activity, 0).findViewById<View>(R.id.clRemove)!!.performClick()
        // Removing the first stop renumbers the remaining weights from 1 and the marker titles
        // from 0.
        waitUntil { stops().size == 2 }
        assertEquals(listOf("Market", "School"), stops().map { it.stop })
        assertEquals(listOf(1, 2), stops().map { it.stop_weight })
        assertEquals(listOf("0", "1"), map(activity).markers.map { it.title })
    }

    @Test
    fun moveModePutsTheStopAtTheCentreAndBackCancelsIt() {
        val activity = openMap()
        openSheet(activity, 2).findViewById<View>(R.id.clMoveStop)!!.performClick()
        // Move mode hides every marker. Back leaves move mode rather than finishing the activity,
        // and the markers return.
        assertTrue(map(activity).markers.isEmpty())
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(3, map(activity).markers.size)

        openSheet(activity, 2).findViewById<View>(R.id.clMoveStop)!!.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgPickSelect).visibility)
        val there = LatLng(36.17, -5.34)
        // In move mode, the stop goes to the camera centre when the add button is pressed. It is
        // moved, not added, so there are still three stops.
        map(activity).animateCamera(CameraUpdateFactory.newLatLngZoom(there, 16f))
        activity.findViewById<View>(R.id.btnAddPoint).performClick()
        waitUntil { LatLng(stops()[2].latitude, stops()[2].longitude) == there }
        assertEquals(3, stops().size)
        assertEquals(there, map(activity).markers[2].position)
    }

    @Test
    fun typedCoordinatesMoveTheCamera() {
        val activity = openMap()
        activity.findViewById<View>(R.id.btnEnterCoor).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.txtLatitude).setText("36.2")
        // A lone minus sign does not parse as a number, so the dialog stays open and the format
        // toast shows.
        dialog.findViewById<EditText>(R.id.txtLongitude).setText("-")
        dialog.findViewById<View>(R.id.btnGo).performClick()
        assertEquals(app.getString(R.string.coor_format_invalid), toast())
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(R.id.txtLongitude).setText("-5.4")
        dialog.findViewById<View>(R.id.btnGo).performClick()
        // With a valid pair, the camera moves to it and the dialog closes.
        assertEquals(LatLng(36.2, -5.4), map(activity).cameraPosition.target)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun centreButtonFollowsANewFix() {
        val activity = openMap()
        // After the centre button is pressed, a new fix moves the camera again.
        activity.findViewById<View>(R.id.btnCenterUser).performClick()
        val moved = LatLng(36.18, -5.33)
        fix(moved)
        waitUntil { map(activity).cameraPosition.target == moved }
    }
}
