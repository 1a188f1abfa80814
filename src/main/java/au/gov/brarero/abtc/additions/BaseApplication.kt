/*
 * Lets code without a Context load string resources through the running Application instance.
 */
package au.gov.brarero.abtc.additions

import android.app.Application

class BaseApplication : Application() {
    companion object {
        private lateinit var instance: BaseApplication

        val applicationContext: BaseApplication get() = instance
        fun getString(resID: Int): String {
            return instance.baseContext.getString(resID)
        }
        fun getText(resID: Int): CharSequence {
            return instance.baseContext.getText(resID)
        }
    }

    /**
     * Until this runs, companion calls throw because instance is lateinit.
     */
    init { instance = this }
}
