/*
 * Tests sign-in from the login screen against the server. A good login opens the routes and saves
 * the credentials and the token. Each refusal shows its own toast and leaves the button usable.
 * Saved credentials sign in by themselves when the screen starts, and the form stays available
 * when the server is down.
 */
package com.obvaria.utilityappandroid

import android.view.View
import android.widget.Button
import com.obvaria.utilityappandroid.ui.LoginActivity
import com.obvaria.utilityappandroid.ui.RoutesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : AppTest() {

    @Test
    fun signInOpensTheRoutesAndSavesTheCredentials() {
        signIn()
        assertEquals("admin", prefs().getString("username", ""))
        assertEquals("harbour7", prefs().getString("password", ""))
        assertNotEquals("", prefs().getString("token", ""))
    }

    @Test
    fun signInIsRefusedWithAMessage() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<Button>(R.id.btnSignIn)

        // An empty password is refused before any request is sent, so the toast is there at once.
        typeAndSignIn(login, "admin", "")
        assertEquals(app.getString(R.string.all_fields_are_required), toast())
        assertTrue(button.isEnabled)

        typeAndSignIn(login, "admin", "wrong")
        // Wrong password: the wait also covers the button being enabled again once the call
        // returns.
        waitUntil { toast() == app.getString(R.string.account_does_exist) && button.isEnabled }

        // A date far later than LAST_UPDATE makes the server treat this app as too old.
        server.oldestUpdate = "2999-01-01"
        typeAndSignIn(login, "admin", "harbour7")
        waitUntil { toast() == app.getString(R.string.error_you_need_update_this_app) }

        // With the server stopped, the connection fails and the error_server toast follows.
        server.stop()
        typeAndSignIn(login, "admin", "harbour7")
        waitUntil { toast() == app.getString(R.string.error_server) && button.isEnabled }
    }

    @Test
    fun savedCredentialsSignInOnStart() {
        prefs().edit().putString("username", "admin").putString("password", "harbour7").apply()
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        next(RoutesActivity::class.java)
        assertNotEquals("", prefs().getString("token", ""))

        // Same saved credentials, but the automatic sign-in fails, so the sign-in button must be
        // showing for a manual try.
        server.stop()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitUntil { toast() == app.getString(R.string.error_server) }
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btnSignIn).visibility)
    }
}
