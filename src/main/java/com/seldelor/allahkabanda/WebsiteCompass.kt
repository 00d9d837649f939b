/*
 * Turns the device's orientation sensors into compass readings and passes each one to emit as a
 * JSON object with event "compass". start and stop record whether readings are wanted, while pause
 * and resume record whether listening is allowed, and a listener is registered only when both
 * hold. Each sensor event builds a rotation matrix, either straight from the rotation-vector
 * sensor or from the latest accelerometer and magnetometer samples. Heading, pitch and roll come
 * from that matrix, and the heading is corrected by magnetic declination when a place is known.
 */
package com.seldelor.allahkabanda

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import org.json.JSONObject

class WebsiteCompass(context: Context, private val emit: (JSONObject) -> Unit) : SensorEventListener {
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotation = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetic = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    /**
     * Stays null until place receives finite, in-range coordinates; invalid input keeps the
     * previous value.
     */
    private var location: Pair<Double, Double>? = null
    private var gravity: FloatArray? = null
    private var field: FloatArray? = null
    private var accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
    /**
     * Starts true, so start registers at once until pause has been called.
     */
    private var resumed = true
    var requested = false; private set
    private var last = 0L
    fun place(lat: Double, lon: Double) { if (lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0) location = lat to lon }
    /**
     * While paused it only reports whether usable sensors exist, and resume registers later.
     */
    fun start(): Boolean { requested = true; return if (resumed) register() else available() }
    private fun available() = rotation != null || (accelerometer != null && magnetic != null)
    private fun register(): Boolean {
        // Clearing the cached samples stops an old reading from being paired with a new one after
        // re-registering.
        manager.unregisterListener(this); gravity = null; field = null
        // The rotation-vector sensor wins whenever it exists, and the pair below is then never
        // used.
        rotation?.let { return manager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        // Both sensors must register, and a partial registration is undone.
        if (accelerometer != null && magnetic != null) { val a = manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI); val m = manager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI); if (!a || !m) manager.unregisterListener(this); return a && m }
        return false
    }
    fun stop() { requested = false; manager.unregisterListener(this) }
    fun pause() { resumed = false; manager.unregisterListener(this) }
    fun resume() { resumed = true; if (requested) register() }
    /**
     * Accelerometer accuracy is ignored, so the reported accuracy follows the rotation or magnetic
     * sensor.
     */
    override fun onAccuracyChanged(sensor: Sensor?, value: Int) { if (sensor?.type != Sensor.TYPE_ACCELEROMETER) accuracy = value }
    override fun onSensorChanged(event: SensorEvent) {
        if (!requested || !resumed) return
        val matrix = FloatArray(9)
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> SensorManager.getRotationMatrixFromVector(matrix, event.values)
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
            Sensor.TYPE_MAGNETIC_FIELD -> field = event.values.clone()
            else -> return
        }
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) {
            val g = gravity ?: return
            val f = field ?: return
            // The event is dropped when no rotation matrix can be built from the two vectors.
            if (!SensorManager.getRotationMatrix(matrix, null, g, f)) return
        }
        // Throttle updates to at most one every 90 ms
        val now = SystemClock.elapsedRealtime()
        if (now - last < 90L) return
        last = now
        val angles = SensorManager.getOrientation(matrix, FloatArray(3))
        // Declination is computed at altitude 0 for the current time, and it is 0 when no place is
        // set.
        val correction = location?.let { GeomagneticField(it.first.toFloat(), it.second.toFloat(), 0f, System.currentTimeMillis()).declination } ?: 0f
        // Adding 360 before the modulo keeps the heading in [0, 360): an azimuth of -90° with no
        // correction gives 270.
        val heading = (Math.toDegrees(angles[0].toDouble()) + correction + 360.0) % 360.0
        // Accuracy below medium is reported as 99, otherwise as 15.
        emit(JSONObject()
            .put("event", "compass")
            .put("heading", heading)
            .put("beta", Math.toDegrees(angles[1].toDouble()))
            .put("gamma", Math.toDegrees(angles[2].toDouble()))
            .put("accuracy", if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) 99 else 15))
    }
}
