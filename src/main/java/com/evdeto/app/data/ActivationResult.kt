/*
 * Outcome of an activation attempt, either parsed settings or user-facing text.
 */
package com.evdeto.app.data

sealed class ActivationResult {
    data class Success(val response: ActivationResponse) : ActivationResult()
    data class Error(val message: String) : ActivationResult()
}
