/*
 * Wraps a list of Route objects so they serialize as one.
 */
package com.obvaria.utilityappandroid.models

import java.io.Serializable
import java.util.ArrayList

data class RouteAPI (
    var routes: ArrayList<Route>
): Serializable
