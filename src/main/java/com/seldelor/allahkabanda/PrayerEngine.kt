/*
 * Computes the six daily prayer times for a place and date through the Adhan library, formats them
 * as clock times in the place's zone, and gives the Qibla bearing and a device heading's offset
 * from it. times validates the place, then picks parameters by list index, so methodLabels and
 * methods must keep the same order. The calculated times are instants, and the time zone matters
 * only in format.
 */
package com.seldelor.allahkabanda

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Madhab
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import java.time.LocalDate
import java.time.ZoneId
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/** Self-contained prayer and Qibla calculators. */
object PrayerEngine {
  data class Place(val name: String, val latitude: Double, val longitude: Double, val timezone: String)

  val places = listOf(
    Place("Kishtwar", 33.3130, 75.7670, "Asia/Kolkata"),
    Place("Srinagar", 34.0837, 74.7973, "Asia/Kolkata"),
    Place("New Delhi", 28.6139, 77.2090, "Asia/Kolkata"),
    Place("Mumbai", 19.0760, 72.8777, "Asia/Kolkata"),
    Place("Karachi", 24.8607, 67.0011, "Asia/Karachi"),
    Place("Lahore", 31.5204, 74.3587, "Asia/Karachi"),
    Place("Makkah", 21.4225, 39.8262, "Asia/Riyadh"),
    Place("Madinah", 24.4672, 39.6024, "Asia/Riyadh"),
    Place("London", 51.5074, -0.1278, "Europe/London"),
    Place("New York", 40.7128, -74.0060, "America/New_York"),
  )

  /**
   * Index-aligned with methods, so the same index passed to times selects both the label and the
   * method.
   */
  val methodLabels = listOf("Karachi", "Muslim World League", "ISNA", "Umm al-Qura", "Egyptian")
  private val methods = listOf(
    CalculationMethod.KARACHI, CalculationMethod.MUSLIM_WORLD_LEAGUE,
    CalculationMethod.NORTH_AMERICA, CalculationMethod.UMM_AL_QURA, CalculationMethod.EGYPTIAN,
  )

  /**
   * Checks coordinates, then name, each failing with IllegalArgumentException; ZoneId.of then
   * throws for an unknown zone id, so a bad place never reaches the calculator.
   */
  fun validate(p: Place) {
    require(p.latitude.isFinite() && p.longitude.isFinite() && abs(p.latitude) <= 90 && abs(p.longitude) <= 180) {
      "Enter valid latitude and longitude."
    }
    require(p.name.isNotBlank()) { "Enter a location name." }
    ZoneId.of(p.timezone)
  }

  fun times(place: Place, date: LocalDate, method: Int = 0, hanafi: Boolean = true): List<Pair<String, Date>> {
    validate(place)
    // The Isha check below takes index 3 as Umm al-Qura, so reordering methods moves that shift to
    // another method.
    require(method in methods.indices)
    val params = methods[method].parameters
    params.madhab = if (hanafi) Madhab.HANAFI else Madhab.SHAFI
    // Umm al-Qura: Isha is 30 minutes later in the ninth Hijri month.
    if (method == 3 && HijrahDate.from(date).get(ChronoField.MONTH_OF_YEAR) == 9) params.adjustments.isha = 30
    val t = PrayerTimes(Coordinates(place.latitude, place.longitude), DateComponents(date.year, date.monthValue, date.dayOfMonth), params)
    val result = listOf(
      "Fajr" to t.fajr, "Sunrise" to t.sunrise, "Dhuhr" to t.dhuhr, "Asr" to t.asr, "Maghrib" to t.maghrib, "Isha" to t.isha)
    // A single missing time fails the whole call instead of returning a partial list.
    require(result.none { it.second == null }) { "No reliable calculated times for this date and location. Consult a local timetable." }
    return result
  }

  fun format(time: Date, zone: String): String = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
    .withZone(ZoneId.of(zone)).format(time.toInstant())

  /**
   * Initial great-circle bearing from the given point to the fixed Kaaba coordinates, in degrees
   * clockwise from true north, from 0 up to but not including 360.
   */
  fun bearing(latitude: Double, longitude: Double): Double {
    require(latitude.isFinite() && longitude.isFinite() && abs(latitude) <= 90 && abs(longitude) <= 180)
    val lat = Math.toRadians(latitude)
    val delta = Math.toRadians(39.8262060 - longitude)
    val target = Math.toRadians(21.4224870)
    val angle = atan2(sin(delta), cos(lat) * tan(target) - sin(lat) * cos(delta))
    return normalize(Math.toDegrees(angle))
  }

  /**
   * Signed turn from heading to bearing, from -180 up to 180: bearing 10 and heading 350 give
   * normalize(-160) = 200, minus 180 = 20, a 20 degree clockwise turn.
   */
  fun relative(bearing: Double, heading: Double): Double = normalize(bearing - heading + 180.0) - 180.0
  /**
   * Kotlin % keeps the dividend's sign, so -30 stays -30, becomes 330 after adding 360, and the
   * last % brings 360 or more back below 360.
   */
  fun normalize(angle: Double): Double = ((angle % 360.0) + 360.0) % 360.0
}
