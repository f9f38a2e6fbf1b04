/*
 * Shows the signed-in user's school logo, school name and full name, taken from the shared
 * signedInUser, and offers closing or logging out. Logout calls the API and, only on a successful
 * status, clears signedInUser and blanks the stored username and password. Because LoginActivity
 * tests that username, it then shows the form instead of logging in again. The stored token is
 * left as it was.
 */
package com.obvaria.utilityappandroid.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import com.obvaria.utilityappandroid.R
import com.obvaria.utilityappandroid.utils.buildApiClient
import com.obvaria.utilityappandroid.utils.putStringPref
import com.obvaria.utilityappandroid.utils.showFailToast
import com.obvaria.utilityappandroid.utils.user as signedInUser
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_profile.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setupStatusBarColor()

        Picasso.get().load(signedInUser?.school?.logo).into(imgLogoSchool)
        lblSchoolName.text = signedInUser?.school?.name
        // If signedInUser is null, each template slot prints the text "null".
        lblUserName.text = "${signedInUser?.name} ${signedInUser?.surname}"

        btnLogOut.setOnClickListener {
            logout()
        }

        btnCloseProfile.setOnClickListener {
            finish()
        }
    }

    private fun setupStatusBarColor() {

        val window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.blueApp)

    }

    private fun logout(){
        buildApiClient(this)!!.logout().enqueue(
                object : Callback<ResponseBody> {
                    // On a transport failure the user stays signed in on this screen, with only a
                    // toast.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        showFailToast(this@ProfileActivity, getString(R.string.error_server))
                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // An unsuccessful status changes nothing and shows no message.
                        if (response.isSuccessful){
                            signedInUser = null
                            // A blank username is what LoginActivity checks to skip auto-login on
                            // its next start.
                            putStringPref("username", "", this@ProfileActivity)
                            putStringPref("password", "", this@ProfileActivity)

                            val intent = Intent(this@ProfileActivity, LoginActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                        }
                    }

                }
        )
    }


}
