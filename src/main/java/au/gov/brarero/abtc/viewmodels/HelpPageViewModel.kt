/*
 * Gives the help screen a logoutRequired flag and two calls that pass straight to DataManager: one
 * cancels its active requests, the other logs out.
 */
package au.gov.brarero.abtc.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import au.gov.brarero.abtc.data.DataManager

class HelpPageViewModel(application: Application) : AndroidViewModel(application) {

    var logoutRequired = false

    fun cancelDataLoading() {
        DataManager.cancelActiveRequests()
    }

    fun logout() {
        DataManager.logout()
    }
}
