/*
 * Tests WebsiteCompass against shadow sensors, collecting every JSON reading it hands to its
 * callback. It covers the need for both samples from the accelerometer and magnetometer, the 90 ms
 * drop window, start while paused, and the heading shift after place sets a location.
 */
package com.seldelor.allahkabanda

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebsiteCompassTest {
  private val app = RuntimeEnvironment.getApplication()
  private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
  private val readings = mutableListOf<JSONObject>()

  /**
   * Sensors must be registered before the compass is created, so each test picks which ones the
   * device appears to have.
   */
  private fun compass(vararg types: Int): WebsiteCompass {
    types.forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
    return WebsiteCompass(app) { readings.add(it) }
  }

  private fun send(type: Int, vararg values: Float, wait: Long = 100) {
    // Advancing the main looper clock first sets the gap since the last reading; 100 ms passes the
    // drop window and 80 ms does not.
    ShadowLooper.idleMainLooper(wait, TimeUnit.MILLISECONDS)
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build())
  }

  @Test fun accelerometerAndMagnetometerNeedBothSamples() {
    assertTrue(compass(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).start())
    send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
    // A gravity sample alone is not enough; a reading appears only once a magnetic sample has also
    // arrived.
    assertTrue(readings.isEmpty())
    send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f)
    assertEquals(1, readings.size)
  }

  @Test fun readingsWithin90msAreDropped() {
    compass(Sensor.TYPE_ROTATION_VECTOR).start()
    send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0f, 1f)
    send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0f, 1f, wait = 80)
    assertEquals(1, readings.size)
  }

  @Test fun startWhilePausedOnlyAnswersAvailability() {
    val lacking = compass(Sensor.TYPE_ACCELEROMETER)
    // While paused, start answers whether sensors are usable but registers nothing; resume
    // registers the listener.
    lacking.pause()
    assertFalse(lacking.start())
    val compass = compass(Sensor.TYPE_ROTATION_VECTOR)
    compass.pause()
    assertTrue(compass.start())
    assertTrue(sensors.listeners.isEmpty())
    compass.resume()
    assertTrue(sensors.hasListener(compass))
  }

  @Test fun placeSetsTheDeclination() {
    val compass = compass(Sensor.TYPE_ROTATION_VECTOR)
    compass.start()
    send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0f, 1f)
    // The same identity rotation reads 0 before a location is set and about 14 (±4) after, so the
    // offset comes only from the location.
    compass.place(61.2, -149.9)
    send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0f, 1f)
    assertEquals(0.0, readings[0].getDouble("heading"), 1e-6)
    assertEquals(14.0, readings[1].getDouble("heading"), 4.0)
  }
}
