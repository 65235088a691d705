/*
 * Checks the weather formulas against known values, mostly to one decimal place, which the 0.001
 * tolerance requires of rounded results.
 */
package org.openhab.binding.weathercalculations.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class WeatherUtilsTest {

  @Test
  void comfortIndices() {
    // 100 °F: (100 - 32) / 1.8 = 37.78, not 37.74 as with 0.555
    assertEquals(37.8, WeatherUtils.getHeatIndex(35, 41.8201), 0.001);
    // Too cold for a heat index, so the air temperature comes back unchanged.
    assertEquals(3.0, WeatherUtils.getHeatIndex(3.0, 90), 0.001);
    assertEquals(24.6, WeatherUtils.getHeatIndex(25, 40), 0.001);
    assertEquals(36.2, WeatherUtils.getHumidex(30, 50), 0.001);
    assertEquals(-4.9, WeatherUtils.getWindChill(0, 5), 0.001);
    // At a wind of 1 the wind chill gives back the air temperature.
    assertEquals(5.0, WeatherUtils.getWindChill(5, 1), 0.001);
    assertEquals(20.0, WeatherUtils.getFeelsLike(20, 50, 5), 0.001);
    // At 0° feels-like picks the wind chill.
    assertEquals(WeatherUtils.getWindChill(0, 5), WeatherUtils.getFeelsLike(0, 80, 5), 0.001);
  }

  @Test
  void moisture() {
    assertEquals(9.3, WeatherUtils.getDewPoint(20, 50), 0.001);
    // Depression is temperature minus dew point: 20 - 9.3 = 10.7.
    assertEquals(10.7, WeatherUtils.getDewPointDep(20, 9.3), 0.001);
    assertEquals(23.37, WeatherUtils.getVaporPressure(20, 100), 0.01);
    // Stull's formula: 20 °C at 50 % gives 13.7 °C
    assertEquals(13.7, WeatherUtils.getWetBulbTemperature(20, 50), 0.005);
    // near 1.676331 % the constant matters: 1.686331 gives 5.62
    assertEquals(5.61, WeatherUtils.getWetBulbTemperature(20, 2), 0.001);
  }

  @Test
  void seaLevelPressure() {
    assertEquals(1013.0, WeatherUtils.getSeaLevelPressure(1013, 15, 0, 0), 0.001);
    // Raising the station by 100 adds 12.1 to the reduced pressure.
    assertEquals(1025.1, WeatherUtils.getSeaLevelPressure(1013, 15, 100, 0), 0.001);
  }

  @Test
  void headingNamesTheNearestPoint() {
    BigDecimal four = BigDecimal.valueOf(4);
    BigDecimal sixteen = BigDecimal.valueOf(16);
    BigDecimal thirtyTwo = BigDecimal.valueOf(32);
    assertEquals("E", WeatherUtils.getHeadingString(100, four));
    assertEquals("E", WeatherUtils.getHeadingString(100, sixteen));
    // With 16 points each step is 22.5°, so 170 is 10 from S at 180 but 12.5 from SSE at 157.5.
    assertEquals("S", WeatherUtils.getHeadingString(170, sixteen));
    assertEquals("N", WeatherUtils.getHeadingString(350, sixteen));
    assertEquals("N", WeatherUtils.getHeadingString(359, thirtyTwo));
    assertEquals("SSE", WeatherUtils.getHeadingString(157.5, sixteen));
    // 128 points are 2.8125° apart: 36.6 lies nearest 36.5625°, three steps short of NE at 45°,
    // and 42.2 lies nearest 42.1875°, one step short.
    assertEquals("NE¾N", WeatherUtils.getHeadingString(36.6, BigDecimal.valueOf(128)));
    assertEquals("NE¼N", WeatherUtils.getHeadingString(42.2, BigDecimal.valueOf(128)));
  }
}
