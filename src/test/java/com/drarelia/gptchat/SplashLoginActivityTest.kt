/*
 * Robolectric tests of the login screen against FakeVps, which listens on the configured VPS
 * address and records each request. submit types a code and clicks the button. The request runs on
 * a real background thread, so awaitAnswer polls the main looper until the button is enabled
 * again, then checks the restored idle state. The no-server test opens no FakeVps, so its
 * connection fails.
 */
package com.drarelia.gptchat

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashLoginActivityTest {

    private val activity = Robolectric.buildActivity(SplashLoginActivity::class.java).setup().get()
    private val button = activity.findViewById<Button>(R.id.btn_validate)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun submit(code: String) {
        activity.findViewById<EditText>(R.id.et_code).setText(code)
        button.performClick()
    }

    // Runs the main looper until the button is back (the answer has arrived).
    private fun awaitAnswer() {
        // A twenty-second cap makes a lost answer fail the test instead of hanging it.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!button.isEnabled && System.nanoTime() < end) {
            Thread.sleep(20)
            // Runs the posted runOnUiThread block; without idling the looper the button would
            // never be enabled again.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(button.isEnabled)
        assertEquals("Validar", button.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
        // Every case that calls this ends in an error, so the error box must be showing.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error_box).visibility)
    }

    @Test
    fun showsVersionAndRejectsBlankCodeWithoutSending() {
        assertEquals("v1.0.31", text(R.id.tv_version))
        FakeVps(200, "{\"ok\": true}").use { vps ->
            submit("   ")
            assertEquals(SplashLoginActivity.ERROR_EMPTY, text(R.id.tv_error))
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error_box).visibility)
            // Waits 300 ms for any request; null shows that nothing was sent for a blank code.
            assertNull(vps.requests.poll(300, TimeUnit.MILLISECONDS))
        }
    }

    @Test
    fun refusalShowsTheServersErrorAndRestoresTheButton() {
        FakeVps(403, "{\"ok\": false, \"error\": \"Código no autorizado\"}").use { vps ->
            submit("  ABC123 ")
            // Checked right after the click, before the looper runs the answer, so the waiting
            // state is still visible.
            assertEquals("Validando…", button.text.toString())
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_bar).visibility)
            // The recorded body shows the code already trimmed.
            assertEquals("/activate {\"code\":\"ABC123\"}", vps.nextRequest())
            awaitAnswer()
            assertEquals("Código no autorizado", text(R.id.tv_error))
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun refusalWithoutErrorTextShowsTheGeneralOne() {
        FakeVps(500, "oops").use {
            submit("ABC123")
            awaitAnswer()
            assertEquals(SplashLoginActivity.ERROR_REFUSED, text(R.id.tv_error))
        }
    }

    @Test
    fun noServerShowsNoConnection() {
        submit("ABC123")
        awaitAnswer()
        assertEquals(SplashLoginActivity.ERROR_NO_CONNECTION, text(R.id.tv_error))
    }
}
