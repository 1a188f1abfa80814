/*
 * Declares a view model with no state or methods beyond what AndroidViewModel provides.
 */
package au.gov.brarero.abtc.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class NewRegistrationViewModel(application: Application) : AndroidViewModel(application)
