/*
 * Exercises PrayerEngine directly: the order and format of the six times, the place's zone, every
 * listed place, the refusal messages, the Umm al-Qura Isha rule, Hanafi Asr and the Qibla
 * arithmetic.
 */
package com.seldelor.allahkabanda

import java.time.DateTimeException
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PrayerEngineTest {
  private val london = PrayerEngine.places.first { it.name == "London" }
  private val makkah = PrayerEngine.places.first { it.name == "Makkah" }
  private val date = LocalDate.of(2026, 6, 21)

  @Test fun sixNamedTimesInThePlacesZone() {
    val times = PrayerEngine.times(london, date, 1)
    assertEquals(listOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"), times.map { it.first })
    times.forEach { assertTrue(PrayerEngine.format(it.second, london.timezone).matches(Regex("\\d{1,2}:\\d\\d [AP]M"))) }
    // Dhuhr at 1:03 PM in London is 8:03 AM in New York, five hours earlier, so format uses the
    // zone it is given rather than the place's own.
    assertEquals("1:03 PM", PrayerEngine.format(times[2].second, london.timezone))
    assertEquals("8:03 AM", PrayerEngine.format(times[2].second, "America/New_York"))
  }

  @Test fun everyListedPlaceHasTimes() {
    for (place in PrayerEngine.places) assertEquals(place.name, 6, PrayerEngine.times(place, date).size)
  }

  @Test fun refusals() {
    fun message(place: PrayerEngine.Place, on: LocalDate = date) =
      assertThrows(IllegalArgumentException::class.java) { PrayerEngine.times(place, on) }.message
    assertEquals("Enter a location name.", message(makkah.copy(name = " ")))
    assertEquals("Enter valid latitude and longitude.", message(makkah.copy(latitude = 91.0)))
    assertThrows(DateTimeException::class.java) { PrayerEngine.times(makkah.copy(timezone = "Mars/Olympus"), date) }
    // At this latitude on the test's midsummer date the engine finds no reliable times and
    // refuses.
    assertEquals("No reliable calculated times for this date and location. Consult a local timetable.",
      message(PrayerEngine.Place("Tromsø", 69.65, 18.96, "Europe/Oslo")))
  }

  @Test fun ummAlQuraIshaIsLaterInRamadan() {
    // Subtracting the Date millisecond values and dividing by 60000 gives the gap between Maghrib
    // and Isha in whole minutes.
    fun ishaAfterMaghrib(on: LocalDate) = PrayerEngine.times(makkah, on, 3).let { (it[5].second.time - it[4].second.time) / 60000 }
    assertEquals(120, ishaAfterMaghrib(LocalDate.of(2026, 3, 1)))
    assertEquals(90, ishaAfterMaghrib(LocalDate.of(2026, 4, 15)))
  }

  @Test fun hanafiAsrIsLater() {
    assertTrue(PrayerEngine.times(makkah, date, 0, true)[3].second.after(PrayerEngine.times(makkah, date, 0, false)[3].second))
  }

  @Test fun qiblaBearing() {
    assertEquals(119.0, PrayerEngine.bearing(london.latitude, london.longitude), 1.0)
    // Bearing 10 minus heading 350 is −340, which wraps to 20; the reverse case gives 340, which
    // wraps to −20. So the result is the shorter turn, signed.
    assertEquals(20.0, PrayerEngine.relative(10.0, 350.0), 1e-9)
    assertEquals(-20.0, PrayerEngine.relative(350.0, 10.0), 1e-9)
  }
}
