/*
 * Immutable snapshot of the activation screen: typed code, request progress, error and success
 * flag.
 */
package com.evdeto.app.ui.activation

data class ActivationUiState(
    val code: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isActivated: Boolean = false
)
