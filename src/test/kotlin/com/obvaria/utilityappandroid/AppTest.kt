/*
 * Base class for the app's Robolectric tests: each test gets a running SchoolServer and helpers
 * that drive the real activities. The server listens on the port in the base_url resource, so the
 * app's own client reaches it unchanged. Answers arrive on network threads, so the helpers poll
 * with waitUntil, which runs the main looper between checks. next() turns a started intent into a
 * live activity, and signIn chains these steps from the login form to a filled routes list.
 */
package com.obvaria.utilityappandroid

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import com.karumi.dexter.Dexter
import com.obvaria.utilityappandroid.server.SchoolServer
import com.obvaria.utilityappandroid.ui.LoginActivity
import com.obvaria.utilityappandroid.ui.RoutesActivity
import com.obvaria.utilityappandroid.ui.ViewHolderImpl
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.URI
import java.time.Duration

/** Runs each test against the school's server stand-in, started where the app's base_url points. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = SchoolServer(URI(app.getString(R.string.base_url)).port)

    @Before
    fun startServer() {
        // Clears Dexter's static instance, so a permission request in this test starts without
        // state from an earlier test.
        ReflectionHelpers.setStaticField(Dexter::class.java, "instance", null)
        server.start()
    }

    @After
    fun stopServer() = server.stop()

    /** Lets the main looper run, as on a phone, until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        // Ten seconds in all. After that, check throws an IllegalStateException with "timed out",
        // failing the test.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The real sleep gives OkHttp's threads time to finish. The 20 ms of looper time then
            // runs the callbacks and delayed posts they queued.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The next activity of that class that the app starts, created as the system would. */
    fun <T : Activity> next(activityClass: Class<T>): T {
        var intent: Intent? = null
        waitUntil {
            // Each poll takes the next started intent off the queue, so intents of other classes
            // seen while waiting are dropped.
            intent = shadowOf(app).nextStartedActivity
            intent?.component?.className == activityClass.name
        }
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    fun typeAndSignIn(login: LoginActivity, user: String, password: String) {
        login.findViewById<EditText>(R.id.txtUser).setText(user)
        login.findViewById<EditText>(R.id.txtPassword).setText(password)
        login.findViewById<android.view.View>(R.id.btnSignIn).performClick()
    }

    /** Signs in with the seeded user, as a person would, and waits for the routes list. */
    fun signIn(): RoutesActivity {
        typeAndSignIn(Robolectric.buildActivity(LoginActivity::class.java).setup().get(), "admin", "harbour7")
        val routes = next(RoutesActivity::class.java)
        // childCount counts the row views laid out, so the wait ends once a row shows for each
        // route on the server.
        waitUntil { rows(routes).childCount == server.routes.size }
        return routes
    }

    fun rows(routes: RoutesActivity): RecyclerView = routes.findViewById(R.id.rcRoutes)

    /**
     * The cast fails the test if no holder is laid out at that position, since the lookup then
     * gives null.
     */
    fun row(routes: RoutesActivity, position: Int) =
        rows(routes).findViewHolderForAdapterPosition(position) as ViewHolderImpl

    /** Replaces the saved session with one that the server doesn't know, so that it answers 401. */
    fun expireToken() = prefs().edit().putString("token", "expired").apply()

    /** The preferences file where sign-in saves the user, password and token. */
    fun prefs() = app.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
}
