/*
 * Adapts a CookieStore onto Android's WebView CookieManager, which must be assigned to
 * _cookieManager before any call and is released by cleanup. Named cookies for a CodaHost are
 * written as raw cookie strings against an https origin or a fixed domain, and read back by
 * splitting the stored header. saveFromResponse and loadForRequest move OkHttp Cookie objects to
 * and from the same manager, keyed by the full request URL.
 */
package io.coda.codaapp.Session

import android.webkit.CookieManager
import java.net.HttpCookie
import java.util.Date
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.internal.http.HttpDate

class StandardCookieStore : CookieStore {
    companion object {
        val shared = StandardCookieStore()
    }

    var _cookieManager: CookieManager? = null

    private fun requireCookieManager(): CookieManager {
        // Throws NullPointerException if no manager was assigned or cleanup already ran.
        return _cookieManager!!
    }

    override fun setCookie(
        host: CodaHost?,
        name: String,
        value: String,
        options: CookieOptions
    ) {
        var cookieString = "$name=$value; path=/; secure=true; "

        // The interval is in milliseconds added to the current time, so 60000 expires one minute
        // ahead; zero or negative writes no expires attribute.
        if (options.expirationInterval > 0) {
            val expirationDate = Date().apply {
                time += options.expirationInterval
            }
            cookieString += "expires=${HttpDate.format(expirationDate)}; "
        }

        if (options.httpOnly) {
            cookieString += "httpOnly=true; "
        }

        requireCookieManager().setCookie(domainForHost(host), cookieString)
        syncCookies()
    }

    override fun getCookie(host: CodaHost?, name: String): String? {
        val domain = domainForHost(host)
        val cookies = requireCookieManager().getCookie(domain)
            ?: return null

        val cookieList = mutableListOf<HttpCookie>()
        for (cookieWithAttributes in cookies.split(";")) {
            cookieList.addAll(HttpCookie.parse(cookieWithAttributes))
        }
        // Empty values are skipped, so a cookie cleared by removeCookie reads back as null.
        return cookieList.firstOrNull { it.name == name && it.value.isNotEmpty() }?.value
    }

    override fun removeCookie(host: CodaHost?, name: String) {
        // -1 is not positive, so this writes an empty value with no expires attribute, which
        // getCookie then ignores.
        setCookie(host, name, "", CookieOptions(-1L))
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val urlString = url.toString()
        for (cookie in cookies) {
            requireCookieManager().setCookie(urlString, cookie.toString())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val urlString = url.toString()
        val cookies = requireCookieManager().getCookie(urlString) ?: return emptyList()
        if (cookies.isEmpty()) return emptyList()
        // A trailing empty piece is trimmed, and pieces that Cookie.parse rejects are dropped.
        return cookies.split(";".toRegex())
            .dropLastWhile { it.isEmpty() }
            .mapNotNull { cookie -> Cookie.parse(url, cookie) }
    }

    private fun domainForHost(host: CodaHost?): String {
        return if (host != null) "https://${host.domain}"
        else ".coda.io"
    }

    private fun syncCookies() {
        // This flushes the process-wide instance rather than _cookieManager.
        CookieManager.getInstance().flush()
    }

    fun cleanup() {
        _cookieManager = null
    }

}
