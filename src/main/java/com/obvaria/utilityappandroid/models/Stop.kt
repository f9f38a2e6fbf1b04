/*
 * Describes one stop by coordinates, radius, weight and expected time, which stays a String.
 */
package com.obvaria.utilityappandroid.models

import java.io.Serializable

data class Stop (
    var idstop: Int,
    var idstopaddress: Int,
    var stop: String,
    var latitude: Double,
    var longitude: Double,
    var radius: Int,
    var stop_weight: Int,
    var expected_time: String
): Serializable
