/*
 * Holds the tunnel settings returned by the activation server and renders them as a wg-quick style
 * text config. fromJson reads the snake_case JSON keys. toWgQuickConfig writes one [Interface]
 * section and a single [Peer] section from those fields.
 */
package com.evdeto.app.data

import org.json.JSONObject

data class ActivationResponse(
    val privateKey: String,
    val serverPublicKey: String,
    val endpoint: String,
    val address: String,
    val allowedIps: List<String>,
    val persistentKeepalive: Int,
) {
    fun toWgQuickConfig(): String {
        return buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKey")
            appendLine("Address = $address")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = $serverPublicKey")
            appendLine("Endpoint = $endpoint")
            appendLine("AllowedIPs = ${allowedIps.joinToString(", ")}")
            appendLine("PersistentKeepalive = $persistentKeepalive")
        }
    }

    companion object {
        /**
         * A missing key or a wrong type throws JSONException, and an empty allowed_ips array
         * yields an empty list.
         */
        fun fromJson(json: String): ActivationResponse {
            val obj = JSONObject(json)
            val allowedIpsArray = obj.getJSONArray("allowed_ips")
            return ActivationResponse(
                privateKey = obj.getString("private_key"),
                serverPublicKey = obj.getString("server_public_key"),
                endpoint = obj.getString("endpoint"),
                address = obj.getString("address"),
                allowedIps = (0 until allowedIpsArray.length()).map {
                    allowedIpsArray.getString(it)
                },
                persistentKeepalive = obj.getInt("persistent_keepalive"),
            )
        }
    }
}
