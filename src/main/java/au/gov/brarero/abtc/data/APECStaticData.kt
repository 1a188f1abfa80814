/*
 * Builds app-wide content from string resources loaded through BaseApplication: status
 * notification messages, FAQ question and answer pairs, and the formatted terms text. Each
 * property is lazy, so its resources are read only on first access. That first access must come
 * after the Application has been constructed. After that the built values are cached and stay as
 * they were first read.
 */
package au.gov.brarero.abtc.data

import au.gov.brarero.abtc.R
import au.gov.brarero.abtc.additions.BaseApplication
import au.gov.brarero.abtc.enums.APECCardStatus

import org.json.JSONObject

/**
 * Static data for APEC
 */
object APECStaticData {
    /**
     * Notification messages keyed by card status label
     */
    val dummyNotificationData: JSONObject by lazy {
        // Keys are card status labels and values are the matching notification strings.
        val obj = JSONObject()
        // A status whose label lookup returns null gets no entry, so the object can end up with
        // fewer than four keys.
        APECCardStatus.getLabelForStatus(APECCardStatus.FINAL)?.let {
            obj.put(it, BaseApplication.getString(R.string.notification_final))
        }
        APECCardStatus.getLabelForStatus(APECCardStatus.INTERIM)?.let {
            obj.put(it, BaseApplication.getString(R.string.notification_interim))
        }
        APECCardStatus.getLabelForStatus(APECCardStatus.EXPIRED)?.let {
            obj.put(it, BaseApplication.getString(R.string.notification_expired))
        }
        APECCardStatus.getLabelForStatus(APECCardStatus.CANCELLED)?.let {
            obj.put(it, BaseApplication.getString(R.string.notification_cancelled))
        }
        return@lazy obj
    }

    /**
     * Key-value data set for the FAQ screen
     */
    val frequentlyAskedQuestions by lazy {
        // Questions are the keys, so two identical question strings would leave only the later
        // answer.
        val temp = JSONObject()
        // Answers come from getText, so any styled markup stays in the CharSequence, while
        // questions are plain strings.
        temp.put(BaseApplication.getString(R.string.faq_1_application_id_question),
            BaseApplication.getText(R.string.faq_1_application_id_answer))
        temp.put(BaseApplication.getString(R.string.faq_2_original_version_question),
            BaseApplication.getText(R.string.faq_2_original_version_answer))
        temp.put(BaseApplication.getString(R.string.faq_3_physical_card_question),
            BaseApplication.getText(R.string.faq_3_physical_card_answer))
        temp.put(BaseApplication.getString(R.string.faq_4_official_no_go_question),
            BaseApplication.getText(R.string.faq_4_official_no_go_answer))
        temp.put(BaseApplication.getString(R.string.faq_5_help_question),
            BaseApplication.getText(R.string.faq_5_help_answer))
        temp.put(BaseApplication.getString(R.string.faq_6_secure_details_question),
            BaseApplication.getText(R.string.faq_6_secure_details_answer))
        temp.put(BaseApplication.getString(R.string.faq_7_multiple_languages_question),
            BaseApplication.getText(R.string.faq_7_multiple_languages_answer))
        temp.put(BaseApplication.getString(R.string.faq_8_feedback_question),
            BaseApplication.getText(R.string.faq_8_feedback_answer))
        return@lazy temp
    }

    /**
     * Gets the APEC terms and conditions
     */
    val termsAndConditions : CharSequence by lazy {
        // getText keeps the formatting spans of the resource instead of flattening it to a String.
        BaseApplication.getText(R.string.terms_and_conditions_body_formatted)
    }
}
