/*
 * Stand-in for the Google map's model classes (play-services-maps): plain holders of what
 * MapActivity sets, read back by the map stand-in in com.google.android.gms.maps.
 */
package com.google.android.gms.maps.model

import android.graphics.Bitmap

data class LatLng(val latitude: Double, val longitude: Double)

class CameraPosition(val target: LatLng, val zoom: Float)

class BitmapDescriptor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap)
}

class Marker(val title: String, val position: LatLng, val icon: BitmapDescriptor?)

class MarkerOptions {
    var title = ""
    var position = LatLng(0.0, 0.0)
    var icon: BitmapDescriptor? = null

    fun title(title: String) = apply { this.title = title }
    fun position(position: LatLng) = apply { this.position = position }
    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
    /**
     * The anchor, like strokeWidth, fillColor, width and color below, is ignored here, unlike the
     * real options, which store it.
     */
    fun anchor(u: Float, v: Float) = this
}

class CircleOptions {
    var center = LatLng(0.0, 0.0)
    var radius = 0.0

    fun center(center: LatLng) = apply { this.center = center }
    fun radius(radius: Double) = apply { this.radius = radius }
    fun strokeWidth(width: Float) = this
    fun fillColor(color: Int) = this
}

class PolylineOptions {
    val points = ArrayList<LatLng>()

    fun add(point: LatLng) = apply { points.add(point) }
    fun width(width: Float) = this
    fun color(color: Int) = this
}
