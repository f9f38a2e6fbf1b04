/*
 * Stand-in for the Google map (play-services-maps), a renderer backed by Google Play services that
 * doesn't run here. It draws nothing: it keeps what MapActivity gives it (camera, markers, circles,
 * polylines) so that it can be read back, and lets a marker be tapped as a user would.
 */
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

class MapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val map = GoogleMap()

    /**
     * Lifecycle calls do nothing here, while the real MapView forwards them to its map.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap?)
}

class CameraUpdate(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap {
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    val markers = ArrayList<Marker>()
    val circles = ArrayList<CircleOptions>()
    val polylines = ArrayList<PolylineOptions>()
    private var markerClickListener: OnMarkerClickListener? = null

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    /**
     * The camera jumps to the target at once here, while the real map animates there.
     */
    fun animateCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom)
    }

    fun clear() {
        markers.clear()
        circles.clear()
        polylines.clear()
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.title, options.position, options.icon)
        markers.add(marker)
        return marker
    }

    /**
     * Returns a Boolean here, not a Circle as the real map does; addPolyline likewise gives no
     * Polyline.
     */
    fun addCircle(options: CircleOptions) = circles.add(options)

    fun addPolyline(options: PolylineOptions) = polylines.add(options)

    fun setOnMarkerClickListener(listener: OnMarkerClickListener) {
        markerClickListener = listener
    }

    /** A user's tap on the marker. */
    fun tap(marker: Marker) = markerClickListener?.onMarkerClick(marker)
}
