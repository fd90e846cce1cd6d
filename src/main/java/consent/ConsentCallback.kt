/*
 * Reports whether updating the user's consent information succeeded, with an error message
 * otherwise.
 */
package consent

/** The answer to a consent request: ads may be requested, or why the consent state is unknown. */
interface ConsentCallback {
    fun onConsentInfoUpdateSuccess()
    fun onConsentInfoUpdateFailure(error: String)
}
