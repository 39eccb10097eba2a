/*
 * Runs one OkHttp request on an AsyncTask background thread. It delivers the response body text to
 * the completion callback on the main thread, or null on an IOException or an unsuccessful status.
 */
package io.coda.codaapp

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

@SuppressLint("StaticFieldLeak")
internal class RequestTask(val request: Request,
                           val httpClient: OkHttpClient,
                           val completion: (String?) -> Unit)
    : AsyncTask<Void, Void, String?>() {
    override fun doInBackground(vararg params: Void?): String? {
        val response: Response = try {
            httpClient.newCall(request).execute()
        } catch (e: IOException) {
            Log.e(HttpClientTag,
                "Exception making request to ${request.url()}",
                e
            )
            return null
        }
        // An unsuccessful response is closed before null is returned.
        if (!response.isSuccessful) {
            Log.e(
                HttpClientTag,
                "Request failed (${response.code()}): ${request.url()}"
            )
            response.close()
            return null
        }
        // string() reads the whole body into memory; a response with no body gives null.
        val body = response.body()
        val bodyString =  body?.string()
        body?.close()
        return bodyString
    }

    override fun onPostExecute(result: String?) {
        completion(result)
    }
}
