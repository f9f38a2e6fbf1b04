/*
 * Tests the profile screen opened from the routes list. It shows the school and the user from the
 * sign-in answer, loads the school logo, and closes with its button. Logging out returns to the
 * login screen with the saved username and password emptied.
 */
package com.obvaria.utilityappandroid

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obvaria.utilityappandroid.ui.LoginActivity
import com.obvaria.utilityappandroid.ui.ProfileActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ProfileTest : AppTest() {

    private fun openProfile(): ProfileActivity {
        // Picasso takes its context from this provider, so the provider is set up before the
        // profile loads an image.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.obvaria.utilityappandroid.com.squareup.picasso")
        signIn().findViewById<View>(R.id.btnAccount).performClick()
        return next(ProfileActivity::class.java)
    }

    @Test
    fun profileShowsTheSchoolAndTheUser() {
        val profile = openProfile()
        assertEquals("Bayside School", profile.findViewById<TextView>(R.id.lblSchoolName).text.toString())
        assertEquals("Ann Lopez", profile.findViewById<TextView>(R.id.lblUserName).text.toString())
        // The logo loads asynchronously, so the test waits for a drawable to be set.
        waitUntil { profile.findViewById<ImageView>(R.id.imgLogoSchool).drawable != null }

        profile.findViewById<View>(R.id.btnCloseProfile).performClick()
        assertTrue(profile.isFinishing)
    }

    @Test
    fun logOutClearsTheSavedCredentials() {
        openProfile().findViewById<View>(R.id.btnLogOut).performClick()
        next(LoginActivity::class.java)
        // The null default means the keys must still exist and hold empty strings, not just be
        // removed.
        assertEquals("", prefs().getString("username", null))
        assertEquals("", prefs().getString("password", null))
    }
}
