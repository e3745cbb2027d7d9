/*
 * Trims the typed code and rejects an empty one on the spot; otherwise it POSTs {"code": ...} to
 * /activate through postToVps on a background thread. The reply becomes either an error message or
 * null. That result is handed to the UI thread, which restores the button and then shows the
 * message or opens MainActivity with the code and finishes. setWaiting(true) runs before the
 * thread starts and setWaiting(false) runs only in the UI callback, so the button stays disabled
 * while a request is in flight.
 */
package com.drarelia.gptchat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject
import java.io.IOException
import kotlin.concurrent.thread

// Launcher: asks for the access code and checks it with the VPS (POST /activate)
// before the main screen opens with that code.
class SplashLoginActivity : Activity() {

    private lateinit var etCode: EditText
    private lateinit var btnValidate: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var errorBox: View
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_login)
        etCode = findViewById(R.id.et_code)
        btnValidate = findViewById(R.id.btn_validate)
        progressBar = findViewById(R.id.progress_bar)
        errorBox = findViewById(R.id.error_box)
        tvError = findViewById(R.id.tv_error)

        findViewById<TextView>(R.id.tv_version).text =
            "v" + packageManager.getPackageInfo(packageName, 0).versionName
        etCode.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.bg_input_focused else R.drawable.bg_input)
        }
        btnValidate.setOnClickListener { validate() }
    }

    private fun validate() {
        // Because of the trim, "  ABC123 " is sent as "ABC123", and a code of only spaces counts
        // as empty, so no request goes out.
        val code = etCode.text.toString().trim()
        if (code.isEmpty()) {
            showError(ERROR_EMPTY)
            return
        }
        // Hides the message left by a previous attempt.
        errorBox.visibility = View.GONE
        setWaiting(true)
        thread {
            val error: String? = try {
                val (status, answer) = postToVps(this, "/activate", JSONObject().put("code", code))
                val json = try { JSONObject(answer) } catch (e: Exception) { null }
                // Success needs both status 200 and "ok": true. Otherwise a non-blank "error" from
                // the server is shown, or else ERROR_REFUSED. For example, 403 with {"error":
                // "Código no autorizado"} shows that text, while 500 with body "oops" does not
                // parse and shows ERROR_REFUSED.
                if (status == 200 && json?.optBoolean("ok") == true) null
                else json?.optString("error").takeUnless { it.isNullOrBlank() } ?: ERROR_REFUSED
            } catch (e: IOException) {
                // Only a failure to reach the server lands here; an HTTP error status still
                // returns normally from postToVps.
                ERROR_NO_CONNECTION
            }
            // Views may only be changed on the UI thread, so the result is posted back there.
            runOnUiThread {
                setWaiting(false)
                if (error != null) {
                    showError(error)
                } else {
                    startActivity(Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_CODE, code))
                    // Finishing removes the login screen from the back stack, so Back from the
                    // main screen does not return to it.
                    finish()
                }
            }
        }
    }

    private fun setWaiting(waiting: Boolean) {
        btnValidate.isEnabled = !waiting
        btnValidate.setText(if (waiting) R.string.btn_validating else R.string.btn_validate)
        progressBar.visibility = if (waiting) View.VISIBLE else View.GONE
    }

    private fun showError(message: String) {
        tvError.text = message
        errorBox.visibility = View.VISIBLE
    }

    companion object {
        const val ERROR_EMPTY = "Escribí tu código para continuar"
        const val ERROR_REFUSED = "Código inválido o no autorizado"
        const val ERROR_NO_CONNECTION = "Sin conexión con el servidor. Revisá tu internet e intentá de nuevo."
    }
}
