/*
 * Persists activation state in EncryptedSharedPreferences, so the tunnel config, which contains
 * the private key, is not written as plain text. saveActivation writes the flag, the rendered
 * config and a display string in one edit. Until then the getters return false or null, and clear
 * wipes all three values.
 */
package com.evdeto.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class ConfigStore(context: Context) {

    /**
     * The master key lives in the Android Keystore and is used to encrypt both the preference
     * names and their values.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "perimeter_config",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    val isActivated: Boolean
        get() = prefs.getBoolean(KEY_ACTIVATED, false)

    val wgConfig: String?
        get() = prefs.getString(KEY_WG_CONFIG, null)

    val allowedIpsDisplay: String?
        get() = prefs.getString(KEY_ALLOWED_IPS_DISPLAY, null)

    fun saveActivation(response: ActivationResponse) {
        // apply updates memory at once and writes to disk asynchronously, so readers in the same
        // process see the new values immediately.
        prefs.edit()
            .putBoolean(KEY_ACTIVATED, true)
            .putString(KEY_WG_CONFIG, response.toWgQuickConfig())
            .putString(KEY_ALLOWED_IPS_DISPLAY, response.allowedIps.joinToString(", "))
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_ACTIVATED = "activated"
        private const val KEY_WG_CONFIG = "wg_config"
        private const val KEY_ALLOWED_IPS_DISPLAY = "allowed_ips_display"
    }
}
