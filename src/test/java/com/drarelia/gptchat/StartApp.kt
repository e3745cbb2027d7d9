package com.drarelia.gptchat

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Starts the app as Android does, with Robolectric as the host: the manifest's MAIN/LAUNCHER
// activity, and with -Dcode=... it types the code, presses Validar and waits for the answer.
// Not a test: its name keeps it out of the normal test run (see README, "Start").
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        println("== ${type.simpleName}")
        show(activity.window.decorView)
        val code = System.getProperty("code") ?: return

        activity.findViewById<EditText>(R.id.et_code).setText(code)
        val button = activity.findViewById<Button>(R.id.btn_validate)
        button.performClick()
        val end = System.currentTimeMillis() + 30_000
        while (!button.isEnabled && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("== after pressing Validar with code \"$code\"")
        show(activity.window.decorView)
        shadowOf(activity).nextStartedActivity?.let { println("== opened ${it.component?.className}") }
    }

    // Prints each text on screen that is shown, by its view id.
    private fun show(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val name = if (view.id == View.NO_ID) "text" else view.resources.getResourceEntryName(view.id)
            val text = view.text.ifEmpty { view.hint?.let { "($it)" } ?: "" }
            if (text.isNotEmpty()) println("  $name: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
