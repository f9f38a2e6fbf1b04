/*
 * Shows the user's routes in a pull-to-refresh list fetched from a server, and lets the user
 * create, edit or delete them. Each download replaces allRoutes and builds a new adapter, so every
 * create, update or delete that gets a server reply ends by downloading again. Swiping a row
 * reveals delete and edit buttons, and tapping a row opens a map screen whose RESULT_OK return
 * triggers another download. One dialog layout serves both creating and editing, chosen by a flag.
 * Each row flags a route that has no stops or has two stops whose radii overlap.
 */
package com.obvaria.utilityappandroid.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.obvaria.utilityappandroid.R
import com.obvaria.utilityappandroid.models.Route
import com.obvaria.utilityappandroid.models.RouteAPI
import com.obvaria.utilityappandroid.models.Stop
import com.obvaria.utilityappandroid.utils.buildApiClient
import com.obvaria.utilityappandroid.utils.showFailToast
import com.obvaria.utilityappandroid.utils.showSuccessToast
import com.obvaria.utilityappandroid.utils.SwipeHelper
import com.google.gson.Gson
import es.alesagal.recycleradapter.RecyclerAdapter
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers itself as the refresh listener, so the pull gesture on swipe_reload calls onRefresh.
 */
class RoutesActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {



    /**
     * Assigned anew on each successful download rather than updated in place, because drawRecycler
     * wraps whatever list allRoutes holds at that moment.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    private lateinit var viewManager: LinearLayoutManager

    /**
     * Holds the last downloaded routes. Swipe buttons and row clicks index into it by position, so
     * it has to match what the adapter shows.
     */
    var allRoutes = ArrayList<Route>()
    /**
     * Request code for the map screen; onActivityResult reloads the list only for this code.
     */
    internal val RELOAD_TABLE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_routes)

        setupStatusBarColor()
        setupRecycler()
        // The first download also turns on the refresh spinner, so the list shows loading before
        // any data arrives.
        downloadAllRoutes()

        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipe_reload)
        swipeRefresh.setOnRefreshListener(this)

        val btnAccount = findViewById<ImageView>(R.id.btnAccount)
        btnAccount.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@RoutesActivity, ProfileActivity::class.java)
                startActivity(intent)
            }
        })

        val btnAdd = findViewById<ImageView>(R.id.btnAddRoute)
        btnAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Create mode takes no route; the dialog then opens with the layout's empty
                // fields.
                openDialog(true, null)
            }
        })
    }

    /**
     * Clearing the translucent flag and asking the window to draw system bar backgrounds is what
     * lets statusBarColor take effect.
     */
    private fun setupStatusBarColor() {
        val window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.blueApp)
    }

    private fun setupRecycler() {
        // Only the layout manager is set here; the adapter is attached later by drawRecycler, once
        // data has arrived.
        viewManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rcRoutes).apply {
            layoutManager = viewManager
        }

        // Swipe actions on each row: delete and edit
        object : SwipeHelper(this, findViewById<RecyclerView>(R.id.rcRoutes)) {


            /**
             * Adds the buttons for a swiped row in the order delete, then edit. The index handed
             * to each onClick is used directly as a position in allRoutes.
             */
            override fun instantiateUnderlayButton(
                viewHolder: RecyclerView.ViewHolder,
                underlayButtons: MutableList<UnderlayButton>
            ) {


                underlayButtons.add(
                    SwipeHelper.UnderlayButton(getString(R.string.delete),
                        0,
                        Color.parseColor("#FF3C30"),
                        object : UnderlayButtonClickListener {
                            override fun onClick(i: Int) {

                                // Sends the delete at once, with no confirmation; the row goes
                                // away only when the reload after the server's reply redraws the
                                // list.
                                deleteRoute(allRoutes[i].idroute)

                            }
                        }

                    ))
                underlayButtons.add(
                    SwipeHelper.UnderlayButton(getString(R.string.edit),
                        0,
                        Color.parseColor("#FF9502"),
                        object : UnderlayButtonClickListener {
                            override fun onClick(i: Int) {
                                // Passes the route object itself, so the dialog pre-fills from it
                                // and keeps its stops for the update.
                                openDialog(false,allRoutes[i])
                            }
                        }
                    ))

            }
        }


    }

    private fun drawRecycler() {

        // Binds straight from allRoutes by position rather than from the list given to the
        // adapter. This stays consistent only because a new adapter is built each time allRoutes
        // is replaced.
        this.mAdapter = object : RecyclerAdapter<ViewHolderImpl>(this.allRoutes, R.layout.cell_route, ViewHolderImpl::class.java) {
            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                viewHolder.lblTitle.setText(allRoutes.get(position).route)
                viewHolder.lblType.setText(allRoutes.get(position).type)

                // An empty stop list shows the no-stop icon and skips the overlap check.
                if (allRoutes.get(position).stops.isEmpty()){
                    viewHolder.imgNoStops.setImageDrawable(getDrawable(R.drawable.route_without_stop_icon))
                    viewHolder.imgNoStops.visibility = View.VISIBLE
                } else {
                    // A route is broken when the radii of two of its stops overlap
                    var overlap = false
                    viewHolder.imgNoStops.visibility = View.INVISIBLE

                    // Checks every ordered pair of distinct stops, so each pair is measured twice
                    // and n stops cost n² distance calls; once set, the flag stays true. Example:
                    // stops 100 m apart with radii 60 and 50 give 110 > 100, so the route is
                    // marked broken, while radii 40 and 50 give 90 and leave it unmarked.
                    for (stopi in allRoutes.get(position).stops) {
                        for (stopj in allRoutes.get(position).stops) {

                            // Stops are told apart by idstop, so a stop is never compared with
                            // itself; two stops that share an id are skipped as well.
                            if (stopi.idstop != stopj.idstop) {

                                val result = FloatArray(1)
                                // distanceBetween writes the distance in meters into result[0].
                                Location.distanceBetween(stopi.latitude, stopi.longitude, stopj.latitude, stopj.longitude, result)

                                // The comparison is strict, so two circles that just touch (sum
                                // equal to distance) do not count as overlapping.
                                if (stopi.radius + stopj.radius > result[0] ) overlap = true
                            }

                        }

                    }

                    if (overlap) {
                        viewHolder.imgNoStops.setImageDrawable(getDrawable(R.drawable.icon_route_broken))
                        viewHolder.imgNoStops.visibility = View.VISIBLE
                    } else {
                        viewHolder.imgNoStops.visibility = View.INVISIBLE
                    }
                }

                // The listener keeps the position from bind time and reads allRoutes at click
                // time. The map screen is started for a result so that a RESULT_OK return reloads
                // the list.
                viewHolder.view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val intent = Intent(this@RoutesActivity, MapActivity::class.java)
                        intent.putExtra("routeSelected", allRoutes[position])
                        startActivityForResult(intent, RELOAD_TABLE)
                    }

                })


            }
        }
       findViewById<RecyclerView>(R.id.rcRoutes).apply {
           adapter = mAdapter
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, such as backing out of the map screen, leaves the current list
        // untouched.
        if (requestCode == RELOAD_TABLE) {
            if (resultCode == Activity.RESULT_OK) {
                downloadAllRoutes()
            }
        }


    }

    /**
     * The spinner is cleared on every callback path. Success replaces allRoutes with the body's
     * routes and rebuilds the adapter; an error status or a network failure keeps the old list and
     * shows a toast.
     */
    private fun downloadAllRoutes() {

        val srl = findViewById<SwipeRefreshLayout>(R.id.swipe_reload)
        srl.isRefreshing = true

        // buildApiClient returns a nullable client, and the !! throws if it is null.
        val api = buildApiClient(this)!!
        val call = api.getAllRoutes()
        call.enqueue(object : Callback<RouteAPI> {

            override fun onResponse(call: Call<RouteAPI>, response: Response<RouteAPI>) {
                if (response.isSuccessful) {
                    // The body is taken with !!, so a successful response with an empty body
                    // throws here.
                    allRoutes = response.body()!!.routes
                    srl.isRefreshing = false
                    drawRecycler()
                } else {
                    srl.isRefreshing = false
                    showFailToast(this@RoutesActivity, getString(R.string.error_server))
                }
            }

            override fun onFailure(call: Call<RouteAPI>, t: Throwable) {
                srl.isRefreshing = false
                showFailToast(this@RoutesActivity, getString(R.string.error_server))
            }

        })
    }

    override fun onRefresh() {
        downloadAllRoutes()
    }

    /**
     * Reloads after any server reply, success or error status. On a network failure only the toast
     * shows and nothing is reloaded.
     */
    internal fun deleteRoute(idRoute: Int) {

        val api = buildApiClient(this)!!
        val call = api.deleteRoute(idRoute)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) showSuccessToast(this@RoutesActivity, getString(R.string.route_removed_success))
                else showFailToast(this@RoutesActivity, getString(R.string.error_server))
                downloadAllRoutes()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@RoutesActivity, getString(R.string.error_server))
            }

        })
    }

     /**
      * Edit mode needs a non-null route; the !! on route throws otherwise. Only edit mode changes
      * the title and pre-fills the fields; create mode keeps the layout's defaults.
      */
     internal fun openDialog(isNewRoute : Boolean, route : Route?){
        val dialogNewRoute = Dialog(this)
        dialogNewRoute.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogNewRoute.setContentView(R.layout.dialog_new_route)

         if (!isNewRoute) {
             val lblTitle = dialogNewRoute.findViewById<TextView>(R.id.lblTitle)
             lblTitle.text = getText(R.string.edit_route)

             val txtName = dialogNewRoute.findViewById<EditText>(R.id.txtName)
             txtName.setText(route!!.route)

             // Matches the stored type in any letter case. A type outside these four leaves the
             // radio buttons as the layout sets them.
             when(route.type.toLowerCase()) {

                 "outbound" -> {
                     val rbType = dialogNewRoute.findViewById<RadioButton>(R.id.rbOutbound)
                     rbType.isChecked = true

                 }
                 "inbound" -> {

                     val rbType = dialogNewRoute.findViewById<RadioButton>(R.id.rbInbound)
                     rbType.isChecked = true

                 }
                 "p2p" -> {

                     val rbType = dialogNewRoute.findViewById<RadioButton>(R.id.rbP2P)
                     rbType.isChecked = true

                 }
                 "free" -> {
                     val rbType = dialogNewRoute.findViewById<RadioButton>(R.id.rbFree)
                     rbType.isChecked = true
                 }

             }
             val checkboxLate = dialogNewRoute.findViewById<CheckBox>(R.id.checkBoxLate)
             // isLate is stored as an integer; only 1 ticks the box.
             checkboxLate.isChecked = route.isLate == 1

         }


        val btnSend = dialogNewRoute.findViewById<Button>(R.id.btnSend)
        btnSend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // An empty type means no radio button is selected, which the checks below reject
                // together with an empty name.
                var type = ""

                if (dialogNewRoute.findViewById<RadioButton>(R.id.rbInbound).isChecked) type = "inbound"
                else if (dialogNewRoute.findViewById<RadioButton>(R.id.rbOutbound).isChecked) type = "outbound"
                else if (dialogNewRoute.findViewById<RadioButton>(R.id.rbP2P).isChecked) type = "P2P"
                else if (dialogNewRoute.findViewById<RadioButton>(R.id.rbFree).isChecked) type = "free"

                if (isNewRoute) {

                        // On missing input the dialog stays open so the user can correct it. On
                        // valid input it is dismissed as soon as the request is queued, before the
                        // server answers.
                        if (dialogNewRoute.findViewById<EditText>(R.id.txtName).text.toString() != "" && type != ""){
                            // The color argument is the same fixed string for create and update;
                            // the late flag is sent as 1 or 0.
                            createNewRoute(dialogNewRoute.findViewById<EditText>(R.id.txtName).text.toString(), "2980b9" , type, if (dialogNewRoute.findViewById<CheckBox>(R.id.checkBoxLate).isChecked) 1 else 0)
                            dialogNewRoute.dismiss()
                        } else {
                            showFailToast(this@RoutesActivity, getString(R.string.all_fields_are_required))
                        }

                } else {

                    if (dialogNewRoute.findViewById<EditText>(R.id.txtName).text.toString() != "" && type != ""){

                        // The route's existing stops are sent back unchanged, so editing the name,
                        // type or late flag keeps them.
                        val stops = route?.stops
                        updateRoute(route!!.idroute, dialogNewRoute.findViewById<EditText>(R.id.txtName).text.toString(), "2980b9", type, stops, if (dialogNewRoute.findViewById<CheckBox>(R.id.checkBoxLate).isChecked) 1 else 0)
                        dialogNewRoute.dismiss()
                    } else {
                        showFailToast(this@RoutesActivity, getString(R.string.all_fields_are_required))
                    }

                }
            }

        })

        // Sizing and the transparent background are applied to the dialog's window after show().
        dialogNewRoute.show()
        dialogNewRoute.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialogNewRoute.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialogNewRoute.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    /**
     * Follows the same reply handling as deleteRoute: a toast for the status, then a reload, with
     * no reload on network failure.
     */
    private fun createNewRoute(nameRoute : String, color : String, type: String, isLate: Int){

        val api = buildApiClient(this)!!
        val call = api.createRoute(nameRoute, color, type, isLate)
        call.enqueue(object : Callback<ResponseBody> {


            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@RoutesActivity, getString(R.string.error_server))
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) showSuccessToast(this@RoutesActivity, getString(R.string.route_created_successfully))
                else showFailToast(this@RoutesActivity, getString(R.string.error_server))
                downloadAllRoutes()
            }

        })
    }

    private fun updateRoute(idRoute: Int, name : String, color : String, type: String, stops: ArrayList<Stop>?, isLate : Int){

        val api = buildApiClient(this)!!
        // The stops travel as a single JSON string; Gson turns a null list into the text "null".
        val jsonStops = Gson().toJson(stops)
        val call = api.updateRoute(idRoute, name, color, type, isLate, jsonStops)
        // The reply is typed as a list of stops, but only its success status is used before the
        // list is reloaded.
        call.enqueue(object : Callback<ArrayList<Stop>> {


            override fun onFailure(call: Call<ArrayList<Stop>>, t: Throwable) {
                showFailToast(this@RoutesActivity, getString(R.string.error_server))
            }

            override fun onResponse(call: Call<ArrayList<Stop>>, response: Response<ArrayList<Stop>>) {
                if (response.isSuccessful) showSuccessToast(this@RoutesActivity, getString(R.string.route_edited_successfully))
                else showFailToast(this@RoutesActivity, getString(R.string.error_server))
                downloadAllRoutes()
            }

        })
    }


}
