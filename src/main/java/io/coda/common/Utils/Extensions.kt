/*
 * Helpers that call a JavaScript function in a WebView and batch SharedPreferences edits.
 */
package io.coda.common.Utils

import android.content.SharedPreferences
import android.webkit.WebView

fun WebView.runFunction(name: String, vararg args: String) {
    // Arguments are inserted raw, so runFunction("f", "1", "2") runs f(1, 2);.
    evaluateJavascript("$name(${if (args.isEmpty()) "" else args.joinToString(", ")});", null)
}

fun SharedPreferences.doEdit(block: (SharedPreferences.Editor) -> Unit) {
    edit().also(block).apply()
}
