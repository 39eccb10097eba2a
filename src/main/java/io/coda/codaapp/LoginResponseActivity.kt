/*
 * Receives the authentication response and forwards its data URI to MainActivity in a view intent,
 * then finishes itself.
 */
package io.coda.codaapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

internal val LoginResponseActivityTag = LoginResponseActivity::class.java.simpleName

class LoginResponseActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(LoginResponseActivityTag, "Received auth response")
        val uri = intent.data
        // CLEAR_TOP removes any activities above an existing MainActivity in the task, so the
        // response lands on it.
        val newIntent = Intent(Intent.ACTION_VIEW, uri)
            .setClass(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(newIntent)
        finish()
    }
}
