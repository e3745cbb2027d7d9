/*
 * Robolectric tests of MainActivity, started with a code that contains a double quote so the
 * escaping in the injected script gets checked. Each test builds the activity, takes its WebView
 * and the AndroidBridge object registered under the "AndroidBridge" JavaScript name, and calls
 * bridge methods directly. RecordingWebView must be installed through @Config so that every
 * evaluateJavascript call is kept in order; the page-load test counts and compares those scripts.
 * The download and share tests encode one fixed byte array into a base64 data URL and compare what
 * comes out against it byte for byte.
 */
package com.drarelia.gptchat

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File

// Keeps every script the WebView is asked to evaluate (ShadowWebView keeps only the last).
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Appended in call order, so each index matches the order of injection.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded first, then delegated, so the base shadow still tracks the last script as
        // usual.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {

    // Started directly with the code, as the login does once the VPS accepts it.
    private val activity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent().putExtra(MainActivity.EXTRA_CODE, "AB\"C1")
    ).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    /**
     * The cast fails if the activity registers an object of another class under this name.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge

    private val bytes = byteArrayOf(37, 80, 68, 70, 0, -1, 10)
    /**
     * NO_WRAP keeps the base64 on one line, so the data URL contains no line breaks.
     */
    private val dataUrl = "data:application/pdf;base64," + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)

    @Test
    fun loadsTheSiteAndInjectsTheCodeAndScriptsOnEachPage() {
        assertEquals("https://chatgpt.com/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        val progress = activity.findViewById<View>(R.id.progress_main)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progress.visibility)

        val scripts = Shadow.extract<RecordingWebView>(webView).scripts
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://chatgpt.com/")
        // Each page gets five scripts: the code assignment first, then four more, each identified
        // by the window guard flag it sets.
        assertEquals(5, scripts.size)
        // The quote in the code arrives escaped so the JavaScript string literal stays closed:
        // AB"C1 becomes "AB\"C1".
        assertEquals("window.__DRARELIA_CODE__ = \"AB\\\"C1\";", scripts[0])
        listOf("__drareliaPrivacyInstalled", "__gptDesktopHideInstalled", "__gptDownloadHookInstalled", "__gptFsViewerInstalled")
            .forEachIndexed { i, guard -> assertTrue(guard, scripts[i + 1].contains("window.$guard = true")) }
        // Starting another page injects the same five scripts again, so entries 5 to 9 must equal
        // entries 0 to 4.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://chatgpt.com/c/1", null)
        assertEquals(scripts.subList(0, 5), scripts.subList(5, 10))
    }

    @Test
    fun savesDecodedBytesInDownloadsUnderTheHintOrAMadeName() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        bridge.saveBase64File(dataUrl, "application/pdf", "informe.pdf")
        assertArrayEquals(bytes, File(downloads, "informe.pdf").readBytes())
        assertEquals("Guardado en Descargas: informe.pdf", ShadowToast.getTextOfLatestToast())

        // With an empty hint the activity names the file itself; the test checks only the pattern
        // descarga_<digits>.pdf and that it is the single other file in Downloads.
        bridge.saveBase64File(dataUrl, "application/pdf", "")
        val made = downloads.listFiles()!!.single { it.name != "informe.pdf" }
        assertTrue(made.name, made.name.matches(Regex("descarga_\\d+\\.pdf")))
        assertArrayEquals(bytes, made.readBytes())

        bridge.downloadError("share: falló")
        assertEquals("share: falló", ShadowToast.getTextOfLatestToast())
    }

    private fun sharedIntent(): Intent {
        // Sharing starts a chooser that wraps the real intent, which is taken out of EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun sharesFilesThroughTheFileProviderAndText() {
        bridge.shareBase64File(dataUrl, "application/pdf")
        val send = sharedIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        // Without this read grant the receiving app could not open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.drarelia.gptchat.fileprovider", uri.authority)
        // Reading back through the content resolver shows that the provider serves the decoded
        // bytes.
        assertArrayEquals(bytes, activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

        bridge.shareText("Mirá https://chatgpt.com/share/x")
        val text = sharedIntent()
        assertEquals("text/plain", text.type)
        assertEquals("Mirá https://chatgpt.com/share/x", text.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun keepsValuesAndReadsAnUnsetKeyAsEmpty() {
        // A key that was never set reads as an empty string, not null.
        assertEquals("", bridge.sltGet("C1_c"))
        bridge.sltSet("C1_c", "[\"id-1\"]")
        assertEquals("[\"id-1\"]", bridge.sltGet("C1_c"))
    }

    @Test
    fun pushesTheItemWithTheCodeToTheVps() {
        FakeVps(200, "{\"ok\": true}").use { vps ->
            bridge.sltPush("project", "g-p-123", "Mi proyecto")
            // The pushed JSON carries the activity's code followed by kind, id and name, with the
            // quote in the code escaped by JSONObject.
            assertEquals(
                "/push {\"code\":\"AB\\\"C1\",\"kind\":\"project\",\"id\":\"g-p-123\",\"name\":\"Mi proyecto\"}",
                vps.nextRequest()
            )
        }
    }
}
