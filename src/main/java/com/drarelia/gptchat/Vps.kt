package com.drarelia.gptchat

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// POSTs [body] as JSON to [path] on the VPS whose address is R.string.vps_url.
// Returns the HTTP status and the answer's text; throws IOException when no answer comes.
internal fun postToVps(context: Context, path: String, body: JSONObject): Pair<Int, String> {
    val url = URL(context.getString(R.string.vps_url).trimEnd('/') + path)
    val conn = url.openConnection() as HttpURLConnection
    try {
        conn.requestMethod = "POST"
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val status = conn.responseCode
        val stream = if (status < 400) conn.inputStream else conn.errorStream
        return status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    } finally {
        conn.disconnect()
    }
}
