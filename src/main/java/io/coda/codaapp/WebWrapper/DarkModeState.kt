/*
 * Three dark mode choices, set through SelectDarkModeState and carried in each actor result.
 */
package io.coda.codaapp.WebWrapper

enum class DarkModeState
{
    Auto,
    On,
    Off;
}
