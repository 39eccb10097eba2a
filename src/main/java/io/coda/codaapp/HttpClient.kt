package io.coda.codaapp

import android.net.Uri
import org.json.JSONObject

/**
 * All calls are asynchronous, and results arrive only through completion. In RequestTask, a null
 * result means the request failed or had no body.
 */
interface HttpClient {

    fun get(uri: Uri, headers: Map<String, String>? = null, completion: (String?) -> Unit)

    fun post(uri: Uri,
             headers: Map<String, String>? = null,
             body: Map<String, String>? = null,
             completion: (String?) -> Unit)

    /**
     * The body overloads differ only by type. Calling without a body, or with a bare null, matches
     * both and will not compile, so give a typed body.
     */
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
