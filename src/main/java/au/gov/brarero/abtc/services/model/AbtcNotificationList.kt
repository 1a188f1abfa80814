package au.gov.brarero.abtc.services.model

/**
 * Helper class for Firebase Remote Notifications messages
 * and the home page banner display.
 */

object AbtcNotificationList {

    /**
     * Shared singleton list; reloading without clearList first appends duplicates.
     */
    var listContent:MutableList<AbtcHomePageNotification> = mutableListOf()

    fun addNotificationToList(notification: AbtcHomePageNotification) {
        listContent.add(notification)
    }

    fun clearList() {
        listContent.clear()
    }

    /**
     * Titles may be null, while messages are always present; indexes line up with
     * getAllNotificationMessages.
     */
    fun getAllNotificationTitles(): List<String?> {
        return listContent.map {
            it.title
        }
    }

    fun getAllNotificationMessages(): List<String> {
        return listContent.map {
            it.message
        }
    }
}
