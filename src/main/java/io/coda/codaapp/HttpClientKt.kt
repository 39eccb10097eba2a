package io.coda.codaapp

import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

internal val HttpClientTag = StandardHttpClient::class.java.simpleName

/**
 * Sends the JSON text with content type application/json.
 */
fun JSONObject.requestBody(): RequestBody = RequestBody.create(MediaType.parse("application/json"), this.toString())

/**
 * Builds a form-encoded body, one field per entry. An empty map gives an empty form.
 */
fun Map<String, String>.requestBody(): RequestBody {
    val builder = FormBody.Builder()
    for ((key, value) in this) {
        builder.add(key, value)
    }
    return builder.build()
}
