/*
 * Holds a user's name, language, id and token with an embedded School.
 */
package com.obvaria.utilityappandroid.models

import java.io.Serializable

data class User (
    var language: String,
    var name: String,
    var surname: String,
    var iduserapp: Int,
    var token: String,
    var school: School
): Serializable
