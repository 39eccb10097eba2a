/*
 * State the view renders: every offered host and the pending one.
 */
package io.coda.codaapp.EnvSwitcher

import io.coda.codaapp.Session.CodaHost

data class EnvSwitcherResult(val allHosts: List<CodaHost>, val host: CodaHost)
