/*
 * Declares the asynchronous HTTP client contract: each request method takes a URI, optional
 * headers and an optional form-map or JSON body, and reports the response text, or null, through a
 * completion callback. The two requestBody extensions turn either body kind into an OkHttp
 * RequestBody: JSON as its serialized text, and maps as form fields.
 */
package io.coda.codaapp

import android.net.Uri
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

internal val HttpClientTag = StandardHttpClient::class.java.simpleName

fun JSONObject.requestBody(): RequestBody = RequestBody.create(MediaType.parse("application/json"), this.toString())

/**
 * Fields are added in the map's iteration order, and an empty map gives an empty form body.
 */
fun Map<String, String>.requestBody(): RequestBody {
    val builder = FormBody.Builder()
    for ((key, value) in this) {
        builder.add(key, value)
    }
    return builder.build()
}

interface HttpClient {

    fun get(uri: Uri, headers: Map<String, String>? = null, completion: (String?) -> Unit)

    fun post(uri: Uri,
             headers: Map<String, String>? = null,
             body: Map<String, String>? = null,
             completion: (String?) -> Unit)

    fun post(uri: Uri,
             headers: Map<String, String>? = null,
             body: JSONObject? = null,
             completion: (String?) -> Unit)

    fun delete(uri: Uri,
               headers: Map<String, String>? = null,
               body: Map<String, String>? = null,
               completion: (String?) -> Unit)

    fun delete(uri: Uri,
               headers: Map<String, String>? = null,
               body: JSONObject? = null,
               completion: (String?) -> Unit)

}
