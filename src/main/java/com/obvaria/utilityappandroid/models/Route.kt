/*
 * Holds one route and its stops; Serializable works because Stop is Serializable too.
 */
package com.obvaria.utilityappandroid.models

import java.io.Serializable
import java.util.ArrayList

data class Route (
    var idroute: Int,
    var route: String,
    var color: String,
    var type: String,
    var isLate: Int,
    var stops: ArrayList<Stop>
): Serializable
