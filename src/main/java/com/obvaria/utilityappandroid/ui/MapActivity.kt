/*
 * Lets an admin view and edit one route's stops on a Google map, sending each committed edit to
 * the server. The route arrives as a serialized intent extra. The activity asks for fine location,
 * then either waits for one network fix or calls getMapAsync directly; onMapReady centres the
 * camera, draws the stops and installs the marker listener. Tapping a marker opens a bottom sheet
 * that renames, resizes, removes or starts moving that stop, and btnAddPoint either appends a stop
 * at the camera centre or, in move mode, drops the moving stop there. Edits change
 * routeSelected.stops in place, redraw through drawAnnotations and, once committed, send the whole
 * list through uploadRoute, which replaces the list with the server's reply and rechecks overlaps.
 */
package com.obvaria.utilityappandroid.ui

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatSeekBar
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.obvaria.utilityappandroid.R
import com.obvaria.utilityappandroid.models.Route
import com.obvaria.utilityappandroid.models.Stop
import com.obvaria.utilityappandroid.utils.buildApiClient
import com.obvaria.utilityappandroid.utils.loadBitmapFromView
import com.obvaria.utilityappandroid.utils.showFailToast
import com.obvaria.utilityappandroid.utils.showSuccessToast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import kotlinx.android.synthetic.main.activity_map.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Activity that shows the selected route on the map so the admin can modify it, adding stops
 * directly on the map or moving the map to entered coordinates.*/
class MapActivity : AppCompatActivity(), OnMapReadyCallback{

    /**
     * Obtained in onCreate, used by configMap to request network fixes, and cleared of the
     * listener in onDestroy.
     */
    private var locManager: LocationManager? = null
    /**
     * Null until onMapReady runs; every map call goes through ?. so map actions do nothing before
     * then.
     */
    private var gmap: GoogleMap? = null
    /**
     * Holds the first fix from locationListener; while it is still null, onMapReady centres on a
     * fixed fallback coordinate.
     */
    private var currentLocation: Location? = null

    /**
     * The route being edited. Its stops list is mutated in place by edits and replaced by the
     * server's reply after each successful upload, and marker titles are indexes into it.
     */
    private lateinit var routeSelected: Route

    /**
     * True after the dialog's Move action; it makes btnAddPoint relocate the stop at
     * indexOfStopMove instead of adding one, and makes back leave move mode instead of closing.
     */
    private var isMoveMode: Boolean = false
    /**
     * A position in routeSelected.stops, not an idstop.
     */
    private var indexOfStopMove: Int = 0

    /**
     * Set by any seek bar change and cleared only after a successful upload, so save or cancel
     * uploads while it is true even if the name is unchanged.
     */
    private var isRadiusModified: Boolean = false

    /**
     * MapView needs its host's lifecycle calls forwarded, so mapView.onCreate gets the saved state
     * here, matching the onStart to onLowMemory overrides below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        setupStatusBarColor()
        configClickListenersOfViews()

        //Get the route selected from the intent, assign the LocManager and set up the map
        routeSelected = intent.getSerializableExtra("routeSelected") as Route
        locManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        mapView.onCreate(savedInstanceState)
        lblNameRoute.text = routeSelected.route
        lblTypeRoute.text = routeSelected.type

        //Request location permission
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {
                // configMap runs whether permission is granted or denied, because it checks the
                // permission again itself and picks location-first or map-only setup.
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    //Configure the map
                    configMap()
                }
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {

                }
                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    //User denied permission
                    showFailToast(this@MapActivity, getString(R.string.you_need_location_permission))
                    configMap()
                }

            }).check()
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and the translucent flag cleared for
     * statusBarColor to take effect.
     */
    private fun setupStatusBarColor(){
        val window : Window = this.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this,R.color.blueApp)
    }

    private fun configClickListenersOfViews() {
        //Go back
        imgBack.setOnClickListener {
            // Reports RESULT_OK to the launching activity, the same as onBackPressed does outside
            // move mode.
            setResult(RESULT_OK)
            finish()
        }

        //Center map in user location
        btnCenterUser.setOnClickListener {
            // With permission this asks for a new fix; the listener then calls getMapAsync, and
            // onMapReady recentres on that fix and redraws.
            configMap()
        }

        //Enter coordinates
        btnEnterCoor.setOnClickListener {
            openDialogCoor()
        }

        //Add new stop
        btnAddPoint.setOnClickListener { _ ->
            if (!isMoveMode) {
                if (gmap != null) {
                    gmap?.let {
                        //Only allow add stops if the mode move is disabled
                        val target = it.cameraPosition.target
                        // The camera target is the point under the screen centre; getNextIdStop
                        // supplies an id no current stop has, passed in two of the constructor's
                        // arguments.
                        val id = getNextIdStop()
                        routeSelected.stops.add(Stop(id, 0, "Stop", target.latitude, target.longitude, 100, id, "0"))

                        drawAnnotations()
                        // The marker is drawn before the upload, so it appears before the server
                        // confirms.
                        uploadRoute(routeSelected.idroute, routeSelected.route, routeSelected.color, routeSelected.type, routeSelected.stops)

                    }
                }
            } else {
                if (gmap != null) {
                    gmap?.let {
                        //Only allow move stops if the mode move is enabled
                        val target = it.cameraPosition.target
                        // The stop is found by list position, captured when its dialog was opened.
                        routeSelected.stops[indexOfStopMove].latitude = target.latitude
                        routeSelected.stops[indexOfStopMove].longitude = target.longitude

                        drawAnnotations()
                        uploadRoute(routeSelected.idroute, routeSelected.route, routeSelected.color, routeSelected.type, routeSelected.stops)

                        //Disable move mode
                        isMoveMode = false
                        indexOfStopMove = 0
                        btnCenterUser.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * With permission, it requests network updates with zero minimum time and distance; the
     * listener keeps only the first fix and then unregisters. Without permission, it calls
     * getMapAsync directly, so the map still loads, centred on the fallback point.
     */
    private fun configMap() {
        //First is check if the permission is granted
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        )

            locManager?.let {
                //Request location updates using the network like location source
                it.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0L,
                    0.0f,
                    locationListener
                )
            }
        else {
            //Permission denied
            mapView.getMapAsync(this)
        }
    }

    /**
     * This runs on every getMapAsync call, so it can run several times; each run recentres,
     * redraws and installs the marker listener again.
     */
    override fun onMapReady(googleMap: GoogleMap?) {

        // The fallback is used whenever no fix has arrived yet, for example after the permission
        // was denied.
        val currentLatLng : LatLng = if(currentLocation != null) LatLng(currentLocation!!.latitude, currentLocation!!.longitude)
                                     else LatLng(36.141375,-5.352395)
        gmap = googleMap
        gmap?.let {
            //Center map to the current location of the user
            gmap?.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng,16.0F))
        }

        drawAnnotations()

        // Titles are the 0-based indexes set in drawAnnotations, so tapping the third marker gives
        // title "2" and opens stops[2]. Returning true consumes the tap, so the map skips its
        // default centring and info window.
        gmap?.setOnMarkerClickListener{marker ->
            var indexClicked = marker.title
            val stop = routeSelected.stops[indexClicked.toInt()]
            gmap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(stop.latitude, stop.longitude),16.0F))
            openDialog(stop,indexClicked.toInt())
            return@setOnMarkerClickListener true
        }
    }

    /**Get next id for the stops*/
    private fun getNextIdStop(): Int {
        // Yields the highest idstop + 1, so that it stays unique after a removal. For example,
        // stops 1, 3 and 4 give 5.
        var id = 1
        for (stop in routeSelected.stops) {
            if (stop.idstop >= id) id = stop.idstop + 1
        }
        return id
    }

    /**
     * It clears the whole map first, so it can be called after any change and rebuild everything
     * from routeSelected.stops alone.
     */
    private fun drawAnnotations() {
        //Add to the map all the marks that the route has, with a circle showing the radius of each stop
        gmap?.clear()
        val polylineOpt = PolylineOptions()
        var index = 0
        for (stop in routeSelected.stops) {

            // The label gets this stop's 1-based number before clFake is turned into this marker's
            // bitmap.
            lblNumberOfAnnotation.text = (index + 1).toString()
            val stopLatLng = LatLng(stop.latitude, stop.longitude)

            // Anchor 0.5, 0.5 centres the icon on the stop's coordinate.
            gmap?.addMarker(
                MarkerOptions()
                    .title(index.toString())
                    .position(stopLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(clFake.loadBitmapFromView()))
                    .anchor(0.5f, 0.5f)

            )
            // CircleOptions takes the radius in metres, so stop.radius is drawn as metres on the
            // ground.
            gmap?.addCircle(
                CircleOptions()
                    .center(stopLatLng)
                    .radius(stop.radius.toDouble())
                    .strokeWidth(0f)
                    .fillColor(0x550000FF)
            )

            // Points are added in list order, so the line joins the stops in route order; an empty
            // list adds an empty polyline.
            polylineOpt.add(stopLatLng)
            index += 1
        }
        polylineOpt.width(5f)
        polylineOpt.color(ContextCompat.getColor(this, R.color.orange))
        gmap?.addPolyline(polylineOpt)
    }

    /**
     * It renumbers stop_weight by list position, then sends the route fields with the stops as
     * JSON. Every call site passes routeSelected.stops as stops, so the renumbering appears in the
     * JSON.
     */
    private fun uploadRoute(
        idroute: Int,
        route: String,
        color: String,
        type: String,
        stops: ArrayList<Stop>
    ) {

        //Before upload the route, set the weight of every stop according to its position
        var index = 0
        // For example, after the first of three stops is removed, the two left get weights 1 and
        // 2.
        for (stop in routeSelected.stops) {
            index += 1
            stop.stop_weight = index
        }

        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so they can touch views directly.
        buildApiClient(this)!!.updateRoute(
            idroute,
            route,
            color,
            type,
            routeSelected.isLate,
            Gson().toJson(stops)
        ).enqueue(object : Callback<ArrayList<Stop>> {

            override fun onResponse(call: Call<ArrayList<Stop>>, response: Response<ArrayList<Stop>>) {
                if (response.isSuccessful && response.body() != null) {
                    // The server's list becomes the one that later edits and marker indexes use.
                    isRadiusModified = false
                    routeSelected.stops = response.body()!!
                    showSuccessToast(this@MapActivity, getString(R.string.route_update_successful))

                    //After update the route check if all the stops are overlapping each other
                    isRouteRadiusCrash()
                } else showFailToast(this@MapActivity, getString(R.string.error_server))
            }
            // On failure the local changes stay in routeSelected and on the map, but the server
            // does not have them.
            override fun onFailure(call: Call<ArrayList<Stop>>, t: Throwable) {
                showFailToast(this@MapActivity, getString(R.string.error_server))
            }
        })
    }

    /**
     * The drawAnnotations call is needed because entering move mode cleared the map.
     */
    override fun onBackPressed() {
        if (!isMoveMode) {
            setResult(AppCompatActivity.RESULT_OK)
            finish()
        } else {
            //If the move mode is enable and the admin click in return button, disable the move mode
            //and leave the stop into the same position, not achieve update DB
            isMoveMode = false
            changeStatusIconsMap(true)
            drawAnnotations()
        }
    }

    /**
     * These overrides forward each lifecycle callback to mapView, which a MapView outside a
     * MapFragment requires.
     */
    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }
    /**
     * onPause and onDestroy call mapView before super, the reverse order of the other overrides.
     */
    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // This unregisters the listener in case no fix arrived before the activity ends.
        locManager?.removeUpdates(locationListener)
        mapView.onDestroy()
        super.onDestroy()
    }
    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * A one-shot listener: the first fix is stored, the map is loaded or refreshed, and updates
     * stop, so onMapReady does not rerun on every update.
     */
    private val locationListener = object: LocationListener{
        override fun onLocationChanged(location: Location) {
            currentLocation = location
            mapView.getMapAsync(this@MapActivity)
            locManager?.removeUpdates(this)
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        }

        override fun onProviderEnabled(provider: String) {

        }

        // No fix comes while the network provider is disabled, so this loads the map anyway,
        // centred on the fallback coordinate.
        override fun onProviderDisabled(provider: String) {
            mapView.getMapAsync(this@MapActivity)
        }
    }

    fun changeStatusIconsMap(status: Boolean) {
        //If the status parameter is true the map will show the normal mode, if not the move mode
        btnCenterUser.visibility = if (status) View.VISIBLE else View.INVISIBLE
        btnAddPoint.visibility = if (status) View.VISIBLE else View.INVISIBLE
        imgPickSelect.visibility = if (status) View.INVISIBLE else View.VISIBLE

    }

    /**This method check that the selected route does not have two or more overlapping stops*/
    fun isRouteRadiusCrash() {
        // It checks every ordered pair of stops with different idstop, so each pair is measured
        // twice and stops sharing an idstop are skipped. A clash is when the sum of the radii
        // exceeds the distance between centres: radii 100 and 100 with centres 150 m apart give
        // 200 > 150.
        var isRadiusCrash = false

        for (stop in routeSelected.stops) {
            for (stop2 in routeSelected.stops) {
                if (stop.idstop != stop2.idstop) {
                    val results = FloatArray(1)
                    Location.distanceBetween(
                        stop.latitude,
                        stop.longitude,
                        stop2.latitude,
                        stop2.longitude,
                        results
                    )
                    if ((stop.radius + stop2.radius).toFloat() > results[0])
                        isRadiusCrash = true

                }
            }
        }
        // The icon reflects the whole route, so a later upload with no overlaps hides it again.
        if (isRadiusCrash) {
            imgRouteBroken.visibility = View.VISIBLE
            showFailToast(this,getString(R.string.route_with_broken_stops))
        } else {
            imgRouteBroken.visibility = View.INVISIBLE
        }
    }

    /**Used to open a new dialog with the fields of the stop that the administrator clicked
     * used to obtain all the data.*/
    private fun openDialog(stop: Stop, indexStop: Int) {
        // The centre and add buttons are hidden and the picker is shown as soon as a stop is
        // tapped. Save, cancel and remove restore them, while Move sets its own visibility.
        changeStatusIconsMap(false)

        val dialogEditStop = BottomSheetDialog(this)
        dialogEditStop.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEditStop.setContentView(R.layout.dialog_edit_stop)
        // indexStop is 0-based, so the label adds 1.
        dialogEditStop.findViewById<TextView>(R.id.lblNumberStop)!!.text = (indexStop + 1).toString()
        dialogEditStop.findViewById<EditText>(R.id.txtNameStop)!!.setText(stop.stop)
        dialogEditStop.findViewById<TextView>(R.id.lblRadius)!!.text = getString(R.string.radius) + stop.radius
        dialogEditStop.findViewById<AppCompatSeekBar>(R.id.skBar)!!.progress = stop.radius
        // The starting progress is set before this listener is attached, so opening the dialog
        // does not set isRadiusModified. Each step writes the radius into the stop and redraws it,
        // and the server gets it only on save or cancel.
        dialogEditStop.findViewById<AppCompatSeekBar>(R.id.skBar)!!.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                isRadiusModified = true
                dialogEditStop.findViewById<TextView>(R.id.lblRadius)!!.text = getString(R.string.radius) + progress
                routeSelected.stops[indexStop].radius = progress
                drawAnnotations()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })


        dialogEditStop.findViewById<ConstraintLayout>(R.id.clRemove)!!.setOnClickListener {
            // Later stops shift down by one; drawAnnotations renumbers the marker titles to match.
            routeSelected.stops.removeAt(indexStop)
            drawAnnotations()
            uploadRoute(routeSelected.idroute, routeSelected.route, routeSelected.color,
                routeSelected.type, routeSelected.stops)
            changeStatusIconsMap(true)

            dialogEditStop.dismiss()
        }

        // Move only enters move mode and clears the map. The new position is taken and uploaded
        // when btnAddPoint is pressed.
        dialogEditStop.findViewById<ConstraintLayout>(R.id.clMoveStop)!!.setOnClickListener {
            isMoveMode = true
            indexOfStopMove = indexStop
            gmap?.clear()
            btnCenterUser.visibility = View.INVISIBLE
            btnAddPoint.visibility = View.VISIBLE
            imgPickSelect.visibility = View.VISIBLE
            dialogEditStop.dismiss()
        }

        dialogEditStop.findViewById<ImageView>(R.id.imgSave)!!.setOnClickListener {
            // An empty name skips the upload and shows an error toast.
            if (dialogEditStop.findViewById<EditText>(R.id.txtNameStop)!!.text.toString() != "") {
                changeStatusIconsMap(true)
                //Check if the text has changed in order to not do another request to the API
                if (routeSelected.stops[indexStop].stop != dialogEditStop.findViewById<EditText>(R.id.txtNameStop)!!.text.toString() || isRadiusModified) {
                    routeSelected.stops[indexStop].stop = dialogEditStop.findViewById<EditText>(R.id.txtNameStop)!!.text.toString()
                    uploadRoute(routeSelected.idroute, routeSelected.route, routeSelected.color, routeSelected.type, routeSelected.stops)

                }

            } else {
                changeStatusIconsMap(true)
                showFailToast(this@MapActivity, getString(R.string.name_stop_cant_be_empty))
            }

            dialogEditStop.dismiss()
        }

        // Cancelling, for example by back or a tap outside the sheet, follows the same rules as
        // save. dismiss() from the buttons does not trigger this listener.
        dialogEditStop.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                if (dialogEditStop.findViewById<EditText>(R.id.txtNameStop)!!.text.toString() != "") {
                    changeStatusIconsMap(true)
                    //Check if the text has changed in order to not do another request to the API
                    if (routeSelected.stops[indexStop].stop != dialogEditStop.findViewById<EditText>(R.id.txtNameStop)!!.text.toString() || isRadiusModified) {
                        routeSelected.stops[indexStop].stop = dialogEditStop.findViewById<EditText>(R.id.txtNameStop)!!.text.toString()
                        uploadRoute(routeSelected.idroute, routeSelected.route, routeSelected.color, routeSelected.type, routeSelected.stops)

                    }

                } else {
                    changeStatusIconsMap(true)
                    showFailToast(this@MapActivity, getString(R.string.name_stop_cant_be_empty))
                }
            }
        })
        dialogEditStop.show()

        // The sheet spans the full width with content height and a transparent window background.
        dialogEditStop.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialogEditStop.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogEditStop.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun openDialogCoor() {
        //Open a dialog to enter the coordinates and go directly to that location
        val dialogEnterCoor = Dialog(this)
        dialogEnterCoor.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEnterCoor.setContentView(R.layout.dialog_enter_coor)
        dialogEnterCoor.findViewById<Button>(R.id.btnGo)!!.setOnClickListener {
            try {
                val latitudeCoor =
                    dialogEnterCoor.findViewById<EditText>(R.id.txtLatitude)!!.text.toString().toDouble()
                val longitudeCoor =
                    dialogEnterCoor.findViewById<EditText>(R.id.txtLongitude)!!.text.toString().toDouble()
                // Only the camera moves; nothing is added to the route until btnAddPoint is
                // pressed at that spot.
                gmap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitudeCoor, longitudeCoor), 16.0F))
                dialogEnterCoor.dismiss()

            } catch (ex: NumberFormatException) {
                showFailToast(this@MapActivity, getString(R.string.coor_format_invalid))
            }
        }

        dialogEnterCoor.show()

        dialogEnterCoor.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialogEnterCoor.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogEnterCoor.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
