/*
 * Builds a NetworkMonitor from a context. It passes a ConnectivityManager only when
 * ACCESS_NETWORK_STATE is granted, and the application context only when it is an Application;
 * otherwise that argument is null.
 */
package telemetry2

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

internal object NetworkMonitorFactory {
    fun createMonitor(context: Context): NetworkMonitor {
        val hasNetworkStatePermission =
            context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
                PackageManager.PERMISSION_GRANTED
        val application = context.applicationContext as? Application
        val connectivity = if (hasNetworkStatePermission) {
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        } else null
        return NetworkMonitor(application, connectivity)
    }
}
