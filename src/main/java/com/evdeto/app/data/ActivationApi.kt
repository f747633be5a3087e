/*
 * Exchanges an activation code for tunnel settings over HTTP, away from the main thread. activate
 * normalises the code, posts it as JSON to baseUrl/activate, and maps the HTTP status to an
 * ActivationResult. Network and parsing failures come back as an Error with user-facing text
 * rather than as thrown exceptions.
 */
package com.evdeto.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ActivationApi(
    private val baseUrl: String = "https://activation.example",
) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun activate(code: String): ActivationResult = withContext(Dispatchers.IO) {
        try {
            // Trimming and upper-casing means " ab12 " is sent as "AB12".
            val json = JSONObject().put("code", code.trim().uppercase())

            val request = Request.Builder()
                .url("$baseUrl/activate")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // execute blocks the thread, which is why the whole body runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            val body = response.body?.string()

            when (response.code) {
                200 -> {
                    if (body != null) {
                        // If a field is missing, fromJson throws JSONException, and the generic
                        // catch turns it into the support message.
                        ActivationResult.Success(ActivationResponse.fromJson(body))
                    } else {
                        ActivationResult.Error("Activation failed. Contact support.")
                    }
                }
                400 -> ActivationResult.Error("Invalid code. Check your code and try again.")
                429 -> ActivationResult.Error("Too many attempts. Please wait a minute and try again.")
                else -> ActivationResult.Error("Activation failed. Contact support.")
            }
        } catch (e: IOException) {
            // Connection failures and the 15-second timeouts set above both arrive here as
            // IOException.
            ActivationResult.Error("Can't reach server. Check your internet connection and try again.")
        } catch (e: Exception) {
            ActivationResult.Error("Activation failed. Contact support.")
        }
    }
}
