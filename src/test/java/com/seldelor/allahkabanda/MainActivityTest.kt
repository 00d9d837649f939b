/*
 * Drives MainActivity under Robolectric and checks it end to end: the launcher entry, the first
 * load served from the package, the Native bridge's JSON answers, the compass across pause and
 * resume, and the recovery screen. The getters look up the current content view on every use, so
 * they follow the screen when recovery replaces the WebView. Sensors are shadow objects, so each
 * reading is built by hand and pushed to the registered listeners.
 */
package com.seldelor.allahkabanda

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * The activity is only built here; each test runs setup() once it has prepared its sensors.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java)
  private val content get() = controller.get().findViewById<ViewGroup>(android.R.id.content)!!
  private val web get() = content.getChildAt(0) as WebView
  /**
   * Gets the exact bridge object registered under the name the page uses.
   */
  private val native get() = shadowOf(web).getJavascriptInterface("Native") as MainActivity.Native

  private fun request(url: String, range: String? = null) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    // Reporting a main-frame request is what lets onReceivedError bring up the recovery screen.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = if (range == null) emptyMap() else mapOf("Range" to range)
  }

  @Test fun startShowsTheInstalledPage() {
    val app = RuntimeEnvironment.getApplication()
    // Checks that the manifest's launcher entry is this activity.
    assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
    controller.setup()
    assertEquals(WebsiteAssets.ORIGIN + "/", shadowOf(web).lastLoadedUrl)
    // Bytes 0 through 14 are 15 bytes, exactly the doctype line, so a partial 206 answer proves
    // the Range header is passed through.
    val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, request(WebsiteAssets.ORIGIN + "/", "bytes=0-14"))!!
    assertEquals(206, page.statusCode)
    assertEquals("<!doctype html>", page.data.readBytes().decodeToString())
  }

  @Test fun prayerTimesAndQibla() {
    controller.setup()
    assertEquals("Umm al-Qura", JSONArray(native.methods()).getString(3))
    val place = JSONArray(native.places()).getJSONObject(0)
    val latitude = place.getDouble("latitude"); val longitude = place.getDouble("longitude")
    // Method 0 with Hanafi Asr, for the first listed place.
    val answer = JSONObject(native.times(place.getString("name"), latitude, longitude, place.getString("timezone"), "2026-03-01", 0, true))
    val times = answer.getJSONArray("times")
    assertEquals(listOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"), (0 until 6).map { times.getJSONArray(it).getString(0) })
    // Fajr is the first entry and falls in the morning, so it must carry AM.
    assertTrue(times.getJSONArray(0).getString(1).matches(Regex("\\d{1,2}:\\d\\d AM")))
    assertEquals(PrayerEngine.bearing(latitude, longitude), answer.getDouble("qibla"), 1e-9)
    // A blank name comes back as the engine's message inside an error field, not as an exception.
    assertEquals("Enter a location name.", JSONObject(native.times("", latitude, longitude, "Asia/Kolkata", "2026-03-01", 0, true)).getString("error"))
  }

  @Test fun liveCompass() {
    val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    // The sensor must be added before setup, because the compass looks for sensors when it is
    // created or started.
    sensors.addSensor(rotation)
    controller.setup()
    assertTrue(native.compass(true))
    assertEquals(1, sensors.listeners.size)
    fun turn(degrees: Double) {
      // Moving the clock 100 ms keeps readings farther apart than the compass's 90 ms drop window.
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
      // A rotation by θ about the vertical axis is the quaternion (0, 0, sin θ/2, cos θ/2); for
      // 90° the half angle is 45°, giving about (0, 0, 0.707, 0.707).
      val half = Math.toRadians(degrees) / 2
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())).build())
    }
    turn(0.0)
    val first = shadowOf(web).lastEvaluatedJavascript
    assertTrue(first.contains("\"event\":\"compass\"") && first.contains("\"heading\":0"))
    controller.pause()
    assertTrue(sensors.listeners.isEmpty())
    turn(90.0)
    // While paused the reading is ignored, so the last script run is still the very same string.
    assertSame(first, shadowOf(web).lastEvaluatedJavascript)
    controller.resume()
    turn(90.0)
    // Turning the device 90° about the vertical axis is reported as a heading of 270, the other
    // way round the dial.
    assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"heading\":270"))
    // Stopping answers false and leaves no listener behind.
    assertFalse(native.compass(false))
    assertTrue(sensors.listeners.isEmpty())
  }

  @Test fun recovery() {
    controller.setup()
    val page = web
    shadowOf(page).webViewClient.onReceivedError(page, request(WebsiteAssets.ORIGIN + "/"), object : WebResourceError() {
      // Only the main-frame flag matters to the activity; the code and text just fill the error.
      override fun getErrorCode() = -2
      override fun getDescription() = "net::ERR_FAILED"
    })
    val recovery = content.getChildAt(0) as ViewGroup
    assertEquals(controller.get().getString(R.string.reader_recovery), (recovery.getChildAt(0) as TextView).text)
    val retry = recovery.getChildAt(1) as Button
    assertEquals("Retry", retry.text)
    // Loading a blank page first means the next check can only pass if retry loads the site again.
    page.loadUrl("about:blank")
    retry.performClick()
    // Retry brings back the same WebView instance, not a new one.
    assertSame(page, web)
    assertEquals(WebsiteAssets.ORIGIN + "/", shadowOf(page).lastLoadedUrl)
  }
}
