package io.coda.codaapp.Session

import android.net.Uri

enum class CodaHost(val domain: String) {
  Prod("coda.io"),
  Staging("staging.coda.io"),
  Head("head.coda.io"),
  Dev("dev.coda.io");

  val port: Int? get() =
    when (this) {
      Prod -> null
      Staging -> null
      Head -> null
      Dev -> 8080
    }

  val hostString: String get()  =
    port?.let { "$domain:$it" } ?: domain

  private fun uriBuilder() =
    Uri.Builder()
      .scheme("https")
      .encodedAuthority(hostString)

  fun url(path: String, query: Map<String, String>? = null): Uri {
    val builder = uriBuilder()

    builder.path(path)

    query?.forEach {
      builder.appendQueryParameter(it.key, it.value)
    }

    return builder.build()
  }

  /**
   * Only the host name is compared, so the port is ignored.
   */
  fun contains (uri: Uri) =
    uri.host != null && uri.host == this.domain

  companion object {
    fun fromDomain(domain: String): CodaHost? {
      return values().find { it.domain == domain }
    }
  }
}
