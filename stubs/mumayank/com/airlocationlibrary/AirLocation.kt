// Stand-in for AirLocation (com.github.mumayank:AirLocation, not served by any registry here): only
// the members this app calls, built on play-services-location, with android.location.LocationManager
// used when Google Play services are not available.
package mumayank.com.airlocationlibrary

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

/**
 * Gets one location fix for an activity as soon as it is created: asks for the location
 * permission (if allowed to), asks the user to turn location on (if allowed to), then reports the
 * fix through onSuccess or the reason for giving up through onFailed. The activity must forward
 * onActivityResult and onRequestPermissionsResult.
 */
class AirLocation(
    private val activity: Activity,
    private val shouldWeRequestPermissions: Boolean,
    private val shouldWeRequestOptimization: Boolean,
    private val callbacks: Callbacks
) {
    interface Callbacks {
        fun onSuccess(location: Location)
        fun onFailed(locationFailedEnum: LocationFailedEnum)
    }

    enum class LocationFailedEnum {
        DeviceInFlightMode,
        LocationPermissionNotGranted,
        LocationOptimizationPermissionNotGranted,
        HighPrecisionNA_TryAgainPreferablyWithInternet
    }

    // Without Play services' meta-data in the manifest the check throws; Play services cannot be
    // used then either.
    private val playServices = try {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
    } catch (e: Exception) {
        false
    }

    init {
        if (Settings.Global.getInt(activity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            callbacks.onFailed(LocationFailedEnum.DeviceInFlightMode)
        } else if (hasPermission()) {
            optimize()
        } else if (shouldWeRequestPermissions) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_PERMISSIONS)
        } else {
            callbacks.onFailed(LocationFailedEnum.LocationPermissionNotGranted)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_PERMISSIONS) return
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) optimize()
        else callbacks.onFailed(LocationFailedEnum.LocationPermissionNotGranted)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_SETTINGS) return
        // The system location settings screen gives no result, so the providers are checked again.
        val turnedOn = if (playServices) resultCode == Activity.RESULT_OK else providerEnabled()
        if (turnedOn) fetch() else callbacks.onFailed(LocationFailedEnum.LocationOptimizationPermissionNotGranted)
    }

    private fun hasPermission(): Boolean = PERMISSIONS.any {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun locationManager() = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun providerEnabled(): Boolean = locationManager().let {
        it.isProviderEnabled(LocationManager.GPS_PROVIDER) || it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /** Asks the user to turn on high-accuracy location when it is off, then fetches. */
    private fun optimize() {
        if (!shouldWeRequestOptimization) {
            fetch()
        } else if (playServices) {
            val request = LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L).build())
                .build()
            LocationServices.getSettingsClient(activity).checkLocationSettings(request)
                .addOnSuccessListener { fetch() }
                .addOnFailureListener { e ->
                    if (e is ResolvableApiException) {
                        try {
                            e.startResolutionForResult(activity, REQUEST_SETTINGS)
                        } catch (x: IntentSender.SendIntentException) {
                            callbacks.onFailed(LocationFailedEnum.LocationOptimizationPermissionNotGranted)
                        }
                    } else {
                        callbacks.onFailed(LocationFailedEnum.HighPrecisionNA_TryAgainPreferablyWithInternet)
                    }
                }
        } else if (providerEnabled()) {
            fetch()
        } else {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_SETTINGS)
        }
    }

    @SuppressLint("MissingPermission")
    private fun fetch() {
        if (!playServices) {
            fetchFromLocationManager()
            return
        }
        val client = LocationServices.getFusedLocationProviderClient(activity)
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
            .addOnCompleteListener { current ->
                val location = if (current.isSuccessful) current.result else null
                if (location != null) {
                    callbacks.onSuccess(location)
                } else {
                    client.lastLocation.addOnCompleteListener { last ->
                        val lastLocation = if (last.isSuccessful) last.result else null
                        if (lastLocation != null) callbacks.onSuccess(lastLocation)
                        else callbacks.onFailed(LocationFailedEnum.HighPrecisionNA_TryAgainPreferablyWithInternet)
                    }
                }
            }
    }

    /** The newest last known location of any enabled provider, else the first fix requested. */
    @SuppressLint("MissingPermission")
    private fun fetchFromLocationManager() {
        val manager = locationManager()
        val providers = manager.getProviders(true)
        val last = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        if (last != null) {
            // Delivered later on the main thread, as the Play services path delivers its fix.
            Handler(Looper.getMainLooper()).post { callbacks.onSuccess(last) }
            return
        }
        val active = providers.filter { it != LocationManager.PASSIVE_PROVIDER }
        if (active.isEmpty()) {
            callbacks.onFailed(LocationFailedEnum.HighPrecisionNA_TryAgainPreferablyWithInternet)
            return
        }
        val listener = object : LocationListener {
            private var done = false

            override fun onLocationChanged(location: Location) {
                if (done) return
                done = true
                manager.removeUpdates(this)
                callbacks.onSuccess(location)
            }

            // Abstract before API 30, so implemented here.
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        for (provider in active) manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
    }

    private companion object {
        const val REQUEST_PERMISSIONS = 1235
        const val REQUEST_SETTINGS = 1236
        val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
