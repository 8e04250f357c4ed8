package app.rtc

import android.content.Context
import com.zallenor.im.R
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Asks the IM server for a call's RTC token before the ring starts. */
object RtcTokenRequester {

    /**
     * Posts [data] (`chat_id`, `rtc_channel_id`) as JSON to `<service url>/rtc/token`, trying the
     * app's service urls in turn, and hands the first answer (or null) to [callback] on a worker
     * thread.
     */
    fun requestWithServiceUrls(context: Context, data: MutableMap<String, Any>, callback: (String?) -> Unit) {
        val urls = context.resources.getStringArray(R.array.service_urls)
        val body = JSONObject(data as Map<*, *>).toString().toByteArray()
        Thread {
            var answer: String? = null
            for (url in urls) {
                try {
                    val connection = URL("$url/rtc/token").openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body) }
                    if (connection.responseCode == 200) {
                        answer = connection.inputStream.bufferedReader().use { it.readText() }
                        break
                    }
                } catch (e: IOException) {
                    // this address did not answer: the next one is tried
                }
            }
            callback(answer)
        }.start()
    }
}
