/*
 * Implements HttpClient on OkHttp. Every verb method funnels into _makeRequest, which checks the
 * scheme, builds a request with the app User-Agent plus caller headers, and hands it with the
 * completion to a RequestTask. A shared instance is available through the companion. Assigning a
 * cookie store rebuilds the OkHttp client so later requests use it, and cleanup reverts to no
 * cookies.
 */
package io.coda.codaapp

import android.net.Uri
import io.coda.codaapp.Session.CookieStore
import java.net.URL
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class StandardHttpClient: HttpClient {
    companion object { val shared = StandardHttpClient() }

    private var internalClient = OkHttpClient()
    /**
     * This is the platform's default agent string; the app token is appended to it on every
     * request.
     */
    private val baseUserAgent = System.getProperty("http.agent")

    var _cookieStore: CookieStore? = null
        set(value) {
            field = value
            // OkHttpClient is immutable, so the jar changes only by building a new client from the
            // old one; a null store falls back to NO_COOKIES.
            internalClient = internalClient.newBuilder().cookieJar(value ?: CookieJar.NO_COOKIES).build()
        }

    private fun _makeRequest(uri: Uri, method: String, headers: Map<String, String>?, requestBody: RequestBody?, completion: (String?) -> Unit) {
        // TODO: Make this pass the version
        val userAgent = "$baseUserAgent CodaAndroidApp/1.0.21/328"

        // TODO: figure out url protocol checking, probably not going to like Uri since
        // it will allow most non-hierarchical types to pass
        if (!(uri.scheme == "http" || uri.scheme == "https")) {
            // Only http and https pass; a file: or content: Uri, for example, throws here before
            // any request is built.
            throw RuntimeException("Trying to make http request to non-http scheme")
        }



        val builder = Request.Builder()
            .url(URL(uri.toString()))
            .method(method, requestBody)
            .header("User-Agent", userAgent)
        // builder.header replaces rather than adds, so a caller's User-Agent entry overrides the
        // default one.
        headers?.iterator()?.forEach { entry ->
            builder.header(entry.key, entry.value)
        }
        val request = builder.build()
        val requestTask = RequestTask(request, internalClient, completion)
        requestTask.execute()
    }

    override fun get(uri: Uri, headers: Map<String, String>?, completion: (String?) -> Unit) {
        _makeRequest(uri, "GET", headers, null, completion)
    }

    override fun post(
        uri: Uri,
        headers: Map<String, String>?,
        body: Map<String, String>?,
        completion: (String?) -> Unit
    ) {
        _makeRequest(uri, "POST", headers, body?.requestBody(), completion)
    }

    override fun post(uri: Uri, headers: Map<String, String>?, body: JSONObject?, completion: (String?) -> Unit) {
        _makeRequest(uri, "POST", headers, body?.requestBody(), completion)
    }

    override fun delete(
        uri: Uri,
        headers: Map<String, String>?,
        body: Map<String, String>?,
        completion: (String?) -> Unit
    ) {
        _makeRequest(uri, "DELETE", headers, body?.requestBody(), completion)
    }

    override fun delete(uri: Uri, headers: Map<String, String>?, body: JSONObject?, completion: (String?) -> Unit) {
        _makeRequest(uri, "DELETE", headers, body?.requestBody(), completion)
    }

    fun cleanup() {
        _cookieStore = null
    }
}
