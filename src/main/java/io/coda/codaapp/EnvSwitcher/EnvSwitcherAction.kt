/*
 * Commands the switcher screen sends its actor: choose a host, confirm, or go back.
 */
package io.coda.codaapp.EnvSwitcher

import io.coda.codaapp.Session.CodaHost

sealed class EnvSwitcherAction {
    class ChangeHost(val host: CodaHost): EnvSwitcherAction()
    class Done(): EnvSwitcherAction()
    class Back(): EnvSwitcherAction()
}
