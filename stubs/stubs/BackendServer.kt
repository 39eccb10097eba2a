/*
 * Every request goes by its Host header, with any port stripped, to that domain's Host record,
 * which is created on first use; tests read the same records through host(), and start() empties
 * them. A request has a session only if its auth_session cookie is one the host issued through the
 * token endpoint. That endpoint consumes the authorization code and compares the base64url,
 * unpadded SHA-256 of the verifier with the stored challenge. The notification-token paths need a
 * session, and every method except GET also needs an X-Csrf-Token header equal to the csrf_token
 * cookie. Posting a listed token adds no duplicate, and DELETE removes the token named after the
 * tokens path.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.HttpCookie
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's web backend, which can't be had here; the tests and the README's start
 * command run it. It serves, over https on this machine's ports 443 and 8080, the paths the app
 * calls, for every host the Host header names, each host with its own state:
 * the OAuth authorize and token endpoints (PKCE S256, no user or password check),
 * /check-session, the account's notification tokens, /logging/log and the intro video, a placeholder.
 */
object BackendServer {
    class Host {
        /** Session tokens this host accepts in the auth_session cookie. */
        val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** One-time authorization codes and the PKCE challenge each was issued for. */
        val codes = ConcurrentHashMap<String, String>()
        /** Registered notification tokens of each session. */
        val notificationTokens = ConcurrentHashMap<String, MutableList<String>>()
        /** Bodies of the log requests received. */
        val logs: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    }

    private val hosts = ConcurrentHashMap<String, Host>()
    private var servers: List<HttpsServer> = emptyList()

    fun host(domain: String): Host = hosts.getOrPut(domain) { Host() }

    /** Starts the server once for this JVM; later calls only forget every host's state. */
    @Synchronized
    fun start() {
        hosts.clear()
        if (servers.isNotEmpty()) return
        val keyStore = KeyStore.getInstance("PKCS12")
        File("target/stubs/server.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        servers = listOf(443, 8080).map { port ->
            HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                createContext("/") { exchange -> exchange.use { handle(it) } }
                start()
            }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val host = host(exchange.requestHeaders.getFirst("Host").substringBefore(':'))
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val cookies = cookies(exchange)
        val session = cookies["auth_session"]?.takeIf { it in host.sessions }
        when {
            path == "/auth/oauth2/authorize" && method == "GET" -> {
                val query = form(exchange.requestURI.rawQuery)
                val challenge = query["code_challenge"]
                val redirect = query["redirect_uri"]
                if (query["response_type"] != "code" || query["code_challenge_method"] != "S256" ||
                    challenge.isNullOrEmpty() || redirect.isNullOrEmpty() || query["client_id"].isNullOrEmpty()) {
                    return reply(exchange, 400)
                }
                val code = UUID.randomUUID().toString()
                host.codes[code] = challenge
                exchange.responseHeaders.add("Location", "$redirect?code=$code")
                reply(exchange, 302)
            }
            path == "/auth/oauth2/token" && method == "POST" -> {
                val body = form(exchange.requestBody.readBytes().decodeToString())
                val challenge = body["code"]?.let { host.codes.remove(it) }
                val verifier = body["code_verifier"]
                if (body["grant_type"] != "authorization_code" || challenge == null || verifier == null ||
                    s256(verifier) != challenge) {
                    return reply(exchange, 400)
                }
                val token = UUID.randomUUID().toString()
                host.sessions.add(token)
                reply(exchange, 200, JSONObject().put("access_token", token).toString())
            }
            path == "/check-session" && method == "GET" -> reply(exchange, if (session != null) 200 else 401)
            path.startsWith(TOKENS_PATH) -> {
                if (session == null) return reply(exchange, 401)
                val tokens = host.notificationTokens.getOrPut(session) { mutableListOf() }
                if (method != "GET" && exchange.requestHeaders.getFirst("X-Csrf-Token").let {
                        it == null || it != cookies["csrf_token"] }) {
                    return reply(exchange, 403)
                }
                when (method) {
                    "GET" -> reply(exchange, 200, JSONObject().put("notificationTokens",
                        JSONArray(tokens.map { JSONObject().put("tokenId", it) })).toString())
                    "POST" -> {
                        val token = JSONObject(exchange.requestBody.readBytes().decodeToString()).getString("token")
                        if (token !in tokens) tokens.add(token)
                        reply(exchange, 200, "{}")
                    }
                    "DELETE" -> reply(exchange, if (tokens.remove(path.removePrefix("$TOKENS_PATH/"))) 200 else 404, "{}")
                    else -> reply(exchange, 405)
                }
            }
            path == "/logging/log" && method == "POST" -> {
                host.logs.add(JSONObject(exchange.requestBody.readBytes().decodeToString()))
                reply(exchange, 200, "{}")
            }
            path == "/intro-video.mp4" && method == "GET" -> {
                val video = File("stubs/intro-video.mp4").readBytes()
                exchange.responseHeaders.add("Content-Type", "video/mp4")
                exchange.sendResponseHeaders(200, video.size.toLong())
                exchange.responseBody.write(video)
            }
            else -> reply(exchange, 404)
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String? = null) {
        val bytes = body?.toByteArray() ?: ByteArray(0)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun cookies(exchange: HttpExchange): Map<String, String> =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .filter { it.contains('=') }
            .flatMap { HttpCookie.parse(it.trim()) }
            .associate { it.name to it.value }

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun s256(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private const val TOKENS_PATH = "/internalAppApi/account/notificationTokens"
    private val PASSWORD = "stand-in".toCharArray()
}
