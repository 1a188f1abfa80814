package au.gov.brarero.abtc.services.model

/**
 * Helper class for Firebase Remote Config to store and
 * display for list of FAQ for the ABTC app.
 */

object AbtcFaqList {

    /**
     * Process-wide singleton state; callers should clear before reloading or entries accumulate as
     * duplicates.
     */
    var listContent:MutableList<AbtcFaq> = mutableListOf()

    fun addFaqToList(faq: AbtcFaq) {
        listContent.add(faq)
    }

    fun clearList() {
        listContent.clear()
    }

    /**
     * Questions and answers come from the same list in the same order, so equal indexes pair up.
     */
    fun getAllQuestions(): List<String> {
        return listContent.map {
            it.title
        }
    }

    fun getAllAnswers(): List<String> {
        return listContent.map {
            it.body
        }
    }
}
