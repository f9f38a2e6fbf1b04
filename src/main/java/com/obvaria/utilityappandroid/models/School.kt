/*
 * Describes a school by coordinates, logo, name and id, all mutable.
 */
package com.obvaria.utilityappandroid.models

import java.io.Serializable

data class School (
    var latitude: Double,
    var longitude: Double,
    var logo: String,
    var name: String,
    var idschool: Int
): Serializable
