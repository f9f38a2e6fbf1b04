/*
 * Runs the sign-in screen, reading the username and password stored in private shared preferences
 * and the shared signed-in user through login API calls. On start, a stored username hides the
 * form behind the progress bar, calls logout, then logs in again with the stored credentials.
 * Without a stored username, the user types credentials and each tap of the button sends one login
 * request. Both paths send LAST_UPDATE, set signedInUser, store the token and replace the task
 * with RoutesActivity on success; failure paths show the form again.
 */
package com.obvaria.utilityappandroid.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import com.obvaria.utilityappandroid.R
import com.obvaria.utilityappandroid.models.User
import com.obvaria.utilityappandroid.utils.LAST_UPDATE
import com.obvaria.utilityappandroid.utils.buildApiClient
import com.obvaria.utilityappandroid.utils.putStringPref
import com.obvaria.utilityappandroid.utils.showFailToast
import com.obvaria.utilityappandroid.utils.user as signedInUser
import kotlinx.android.synthetic.main.activity_login.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    /**
     * Name of the preferences file whose "username" and "password" keys are read by checkIsAlive
     * and autoLogin.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Null until onCreate assigns it; checkIsAlive and autoLogin dereference it with !!, so they
     * must only run after that assignment.
     */
    var prefs: SharedPreferences? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setupStatusBarColor()

        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        // Must come after prefs is assigned, because it reads the stored username at once.
        checkIsAlive()

        btnSignIn.setOnClickListener {
            // Disabled while a request is pending, so repeated taps enqueue only one login; every
            // callback and the empty-field branch enable it again.
            btnSignIn.isEnabled = false
            login()
        }

    }

    private fun setupStatusBarColor() {

        val window = window
        // Clearing the translucent flag and asking the window to draw system bar backgrounds lets
        // the statusBarColor set below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.blueApp)

    }

    private fun checkIsAlive() {

        // The empty default makes a missing key behave like a username that ProfileActivity
        // blanked on logout, so both cases show the form.
        if (prefs!!.getString("username","") != ""){

            prgBar.visibility = View.VISIBLE
            txtUser.visibility = View.INVISIBLE
            txtPassword.visibility = View.INVISIBLE
            btnSignIn.visibility = View.INVISIBLE

            // The form stays hidden until a callback of logout or autoLogin shows it again or the
            // app moves on to RoutesActivity.
            logout()

        }else{

            prgBar.visibility = View.INVISIBLE
            txtUser.visibility = View.VISIBLE
            txtPassword.visibility = View.VISIBLE
            btnSignIn.visibility = View.VISIBLE

        }

    }

    private fun login() {

        // Both fields must be non-empty; text made only of spaces still passes and is sent as
        // typed.
        if (txtUser.text.isNotEmpty() && txtPassword.text.isNotEmpty()) {

            // Sends the typed username and password along with LAST_UPDATE; a 410 reply is handled
            // below with an update message.
            buildApiClient(this)!!.login(txtUser.text.toString(),
                    txtPassword.text.toString(),
                    LAST_UPDATE).enqueue(
                    object : Callback<User> {
                        override fun onFailure(call: Call<User>, t: Throwable) {
                            btnSignIn.isEnabled = true
                            showFailToast(this@LoginActivity, getString(R.string.error_server))
                        }
                        override fun onResponse(call: Call<User>, response: Response<User>) {
                            btnSignIn.isEnabled = true
                            // Only a successful status moves on; 401 and 410 show messages, 403
                            // and any other code just leave the button enabled again.
                            if (response.isSuccessful){
                                // Stored in the shared user property, which ProfileActivity later
                                // reads for the school and name.
                                signedInUser = response.body()

                                // Saving the username makes checkIsAlive take the auto-login path
                                // on the next start, and autoLogin reuses the saved password.
                                putStringPref("username", txtUser.text.toString(), this@LoginActivity)
                                putStringPref("password", txtPassword.text.toString(), this@LoginActivity)
                                putStringPref("token", signedInUser!!.token, this@LoginActivity)

                                val intent = Intent(this@LoginActivity, RoutesActivity::class.java)
                                // Clearing the task removes this screen, so Back from
                                // RoutesActivity does not return to the sign-in form.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)

                            }else if (response.code() == 401) {//Unauthorized
                                showFailToast(this@LoginActivity, getString(R.string.account_does_exist))

                            } else if (response.code() == 403) {//Forbidden

                            }else if (response.code() == 410){//Gone

                                showFailToast(this@LoginActivity, getString(R.string.error_you_need_update_this_app))
                                prgBar.visibility = View.INVISIBLE
                                txtUser.visibility = View.VISIBLE
                                txtPassword.visibility = View.VISIBLE
                                btnSignIn.visibility = View.VISIBLE

                            }
                        }
                    }
            )
        } else {
            // No request was sent, so the button is enabled again right away.
            btnSignIn.isEnabled = true
            showFailToast(this, getString(R.string.all_fields_are_required))
        }

    }

    /**
     * Called only at start when a username is stored; if the call fails, the form is shown again
     * and no re-login is tried.
     */
    private fun logout(){
        buildApiClient(this)!!.logout().enqueue(
                object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        showFailToast(this@LoginActivity, getString(R.string.error_server))
                        prgBar.visibility = View.INVISIBLE
                        txtUser.visibility = View.VISIBLE
                        txtPassword.visibility = View.VISIBLE
                        btnSignIn.visibility = View.VISIBLE
                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // Proceeds on any HTTP status, including error codes, because only a
                        // transport failure lands in onFailure.
                        autoLogin()
                    }

                }
        )
    }

    /**
     * Logs in again with the stored credentials and saves only the new token; username and
     * password stay as they were.
     */
    private fun autoLogin() {
        val usernamePref = prefs!!.getString("username","")
        val passwordPref = prefs!!.getString("password", "")
        buildApiClient(this)!!.login(usernamePref, passwordPref, LAST_UPDATE).enqueue(
                object : Callback<User>{
                    override fun onFailure(call: Call<User>, t: Throwable) {
                        showFailToast(this@LoginActivity, getString(R.string.error_server))
                        prgBar.visibility = View.INVISIBLE
                        txtUser.visibility = View.VISIBLE
                        txtPassword.visibility = View.VISIBLE
                        btnSignIn.visibility = View.VISIBLE
                    }

                    override fun onResponse(call: Call<User>, response: Response<User>) {
                        if (response.isSuccessful){
                            signedInUser = response.body()

                            putStringPref("token", signedInUser!!.token, this@LoginActivity)

                            val intent = Intent(this@LoginActivity, RoutesActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                        }else if (response.code() == 410){//Gone

                            showFailToast(this@LoginActivity, getString(R.string.error_you_need_update_this_app))
                            prgBar.visibility = View.INVISIBLE
                            txtUser.visibility = View.VISIBLE
                            txtPassword.visibility = View.VISIBLE
                            btnSignIn.visibility = View.VISIBLE

                        }else{
                            prgBar.visibility = View.INVISIBLE
                            txtUser.visibility = View.VISIBLE
                            txtPassword.visibility = View.VISIBLE
                            btnSignIn.visibility = View.VISIBLE
                        }

                    }

                }
        )

    }

}
