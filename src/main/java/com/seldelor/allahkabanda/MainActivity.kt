/*
 * Hosts one WebView that loads the packaged site from WebsiteAssets.ORIGIN, offers every request
 * to WebsiteAssets.serve first, and exposes a Native bridge to page script. Bridge calls reach
 * PrayerEngine for places, method labels, times and the Qibla bearing, and WebsiteCompass for the
 * live heading. Compass readings flow back into the page as window message events. A main-frame
 * load error swaps the WebView for a retry screen, and retry puts the same WebView back. The
 * compass follows the activity through resume, pause and destroy.
 */
package com.seldelor.allahkabanda

import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/** Shows the installed website and joins it to the prayer engine and the compass. */
class MainActivity : Activity() {
  private lateinit var web: WebView
  private lateinit var compass: WebsiteCompass

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val site = WebsiteAssets(assets)
    web = WebView(this)
    // Page script is the only caller of Native's methods, so scripts must be enabled.
    web.settings.javaScriptEnabled = true
    web.addJavascriptInterface(Native(), "Native")
    web.webViewClient = object : WebViewClient() {
      // The Range header is passed along so partial requests can get partial answers; a null
      // result leaves the request to the WebView's own loading.
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
        site.serve(request.url, request.requestHeaders["Range"])
      override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only a main-frame failure replaces the page; a failed image or script leaves it showing.
        if (request.isForMainFrame) recover()
      }
    }
    // Each reading is spliced into the script as a JSON literal and becomes the data of a message
    // event on window.
    compass = WebsiteCompass(this) { web.evaluateJavascript("window.dispatchEvent(new MessageEvent('message', {data: $it}))", null) }
    show()
  }

  private fun show() {
    setContentView(web)
    web.loadUrl(WebsiteAssets.ORIGIN + "/")
  }

  /**
   * The WebView is only detached here, not destroyed, so show() can reattach it with its settings
   * and bridge intact.
   */
  private fun recover() {
    val layout = LinearLayout(this)
    layout.orientation = LinearLayout.VERTICAL
    layout.addView(TextView(this).apply { setText(R.string.reader_recovery) })
    layout.addView(Button(this).apply { setText(R.string.reader_retry); setOnClickListener { show() } })
    setContentView(layout)
  }

  override fun onResume() { super.onResume(); compass.resume() }
  /**
   * Pausing drops the sensor listeners and resuming restores them, so no readings are sent while
   * the activity is in the background.
   */
  override fun onPause() { compass.pause(); super.onPause() }
  override fun onDestroy() { compass.stop(); super.onDestroy() }

  /** The page's bridge, added to the WebView as `Native`. */
  inner class Native {
    @JavascriptInterface fun places(): String = JSONArray(PrayerEngine.places.map {
      JSONObject().put("name", it.name).put("latitude", it.latitude).put("longitude", it.longitude).put("timezone", it.timezone)
    }).toString()

    @JavascriptInterface fun methods(): String = JSONArray(PrayerEngine.methodLabels).toString()

    /** Times for a date given as yyyy-MM-dd, with the Qibla bearing, or the engine's error message. */
    @JavascriptInterface fun times(name: String, latitude: Double, longitude: Double, timezone: String, date: String, method: Int, hanafi: Boolean): String = try {
      // The compass location is set before the engine runs, so it changes even when the times are
      // refused.
      compass.place(latitude, longitude)
      val times = PrayerEngine.times(PrayerEngine.Place(name, latitude, longitude, timezone), LocalDate.parse(date), method, hanafi)
      JSONObject().put("times", JSONArray(times.map { JSONArray().put(it.first).put(PrayerEngine.format(it.second, timezone)) }))
        .put("qibla", PrayerEngine.bearing(latitude, longitude)).toString()
    } catch (e: RuntimeException) {
      // Engine refusals, an unparseable date and an unknown zone are all runtime exceptions, so
      // they reach the page as an error field rather than as a thrown exception.
      JSONObject().put("error", e.message).toString()
    }

    @JavascriptInterface fun relative(bearing: Double, heading: Double): Double = PrayerEngine.relative(bearing, heading)

    /** Starts the compass, answering whether the device has usable sensors, or stops it. */
    @JavascriptInterface fun compass(on: Boolean): Boolean = if (on) compass.start() else { compass.stop(); false }
  }
}
