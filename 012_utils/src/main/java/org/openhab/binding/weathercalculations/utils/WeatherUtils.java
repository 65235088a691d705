package org.openhab.binding.weathercalculations.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeatherUtils {

  private static final int NUM_DECIMALS = 1;
  private static final int NUM_DECIMALS_PRESSURE = 2;
  private static final int ROUNDING_MODE = BigDecimal.ROUND_HALF_UP;
  private static Logger log = LoggerFactory.getLogger(WeatherUtils.class);

  /*
   * Constants for calculating the heat index
   */
  public static final double A1 = -42.379;
  public static final double A2 = 2.04901523;
  public static final double A3 = 10.14333127;
  public static final double A4 = 0.22475541;
  public static final double A5 = 0.00683783;
  public static final double A6 = 0.05481717;
  public static final double A7 = 0.00122874;
  public static final double A8 = 0.00085282;
  public static final double A9 = 0.00000199;

  /**
   * @param temp - temperature in Celsius
   * @param rh - relative humidity
   * @return heat index in Celsius
   */
  public static double getHeatIndex(double temp, double rh) {
    // check for simple formula first
    double hi;
    // At or below 4.44°C (40°F), the heat index is the air temperature itself.
    if (temp <= 4.44) {
      hi = temp;
    } else {
      double tempair_in_fahrenheit = temp * 1.8 + 32;
      double hifinal = 0.5 * (tempair_in_fahrenheit + 61.0 + ((tempair_in_fahrenheit - 68.0) * 1.2) + (rh * 0.094));
      log.debug("Simple Heat index for " + temp + ", rh " + rh + " is " + hifinal);
      // If the initial heat index is >= 80, run the whole regression equation, else use the simple formula
      // regression equation and adjustments
      if (hifinal >= 80) {
        hi = A1 + (A2 * tempair_in_fahrenheit) + (A3 * rh) - (A4 * tempair_in_fahrenheit * rh) - (A5 * Math.pow(tempair_in_fahrenheit, 2))
            - (A6 * Math.pow(rh, 2)) + (A7 * Math.pow(tempair_in_fahrenheit, 2) * rh) + (A8 * tempair_in_fahrenheit * Math.pow(rh, 2))
            - (A9 * Math.pow(tempair_in_fahrenheit * rh, 2));
        log.debug("Uncompensated Heat index for " + temp + ", rh " + rh + " is " + hi);
        // With the Fahrenheit range 80..112, |T - 95| is at most 17, so the square root never gets
        // a negative argument.
        if (rh <= 13 && tempair_in_fahrenheit >= 80 && tempair_in_fahrenheit <= 112) {
          double adj1 = (13 - rh) / 4;
          double adj2 = Math.sqrt((17 - Math.abs(tempair_in_fahrenheit - 95.)) / 17);
          double adj = adj1 * adj2;
          hi -= adj;
        } else if (rh > 85 && tempair_in_fahrenheit >= 80 && tempair_in_fahrenheit <= 87) {
          double adj1 = (rh - 85) / 10;
          double adj2 = (87 - tempair_in_fahrenheit) / 5;
          double adj = adj1 * adj2;
          hi += adj;
        }
      } else {
        hi = hifinal;
      }
      log.debug("Heat index for " + temp + ", rh " + rh + " is " + hi + "F");
      // convert result back to Celsius
      hi = (hi - 32) / 1.8;
    }
    log.debug("Heat index for " + temp + ", rh " + rh + " is " + hi + "C");
    // Rounds half up to one decimal. NaN or infinite input makes this constructor throw
    // NumberFormatException.
    BigDecimal a = new BigDecimal(hi);
    return a.setScale(NUM_DECIMALS, ROUNDING_MODE).doubleValue();
  }

  /**
   * @param temperature - temperature in Celsius
   * @param dewpoint - dewpoint in Celsius
   * @return dew point departure in Celsius
   */
  public static double getDewPointDep(double temperature, double dewpoint) {
    return temperature - dewpoint;
  }

  /**
   * @param temperature - temperature in Celsius
   * @param humidity - relative humidity
   * @return dew point in Celsius
   */
  public static double getDewPoint(double temperature, double humidity) {
    double a = 17.271;
    double b = 237.2;
    // Humidity is a percentage. At 0 the log is -Infinity, dp becomes NaN, and the BigDecimal
    // constructor throws NumberFormatException. For example, 20°C and 50% give gamma 0.650 and a
    // dew point of 9.3.
    double gamma = (a * temperature) / (b + temperature) + Math.log(humidity / 100);
    double dp = (b * gamma) / (a - gamma);
    BigDecimal d = new BigDecimal(dp);
    return d.setScale(NUM_DECIMALS, ROUNDING_MODE).doubleValue();
  }

  /**
   * @param temperature - temperature in Celsius
   * @param humidity - relative humidity
   * @return vapor pressure in mbar
   */
  public static double getVaporPressure(double temperature, double humidity) {
    // At 100% humidity and 20°C this gives about 23.37 mbar.
    double vp = (humidity / 100) * 6.112 * Math.exp((17.67 * temperature) / (temperature + 243.5));
    BigDecimal d = new BigDecimal(vp);
    return d.setScale(NUM_DECIMALS_PRESSURE, ROUNDING_MODE).doubleValue();
  }

  public static double getWetBulbTemperature(double temperature, double humidity) {
    // empirical wet-bulb approximation from temperature and relative humidity
    double a = (0.151977) * (Math.pow((humidity + 8.313659), 0.5));
    double b = (temperature + humidity);
    double c = (humidity - 1.676331);
    double d = (0.00391838) * (Math.pow(humidity, 1.5)) * (Math.atan((0.023101) * humidity));
    double e = (4.686035);
    double wb = (temperature * Math.atan(a)) + (Math.atan(b)) - (Math.atan(c)) + d - e;
    BigDecimal bd = new BigDecimal(wb);
    // Wet-bulb temperature is rounded to two decimals, using the pressure precision.
    return bd.setScale(NUM_DECIMALS_PRESSURE, ROUNDING_MODE).doubleValue();
  }

  public static double getHumidex(double temperature, double hygro) {
    // The first term is the vapour pressure in hPa, with hygro as a percentage.
    double result = 6.112 * Math.pow(10, 7.5 * temperature / (237.7 + temperature)) * hygro / 100.0;
    result = temperature + 0.555555556 * (result - 10);
    BigDecimal a = new BigDecimal(result);
    return a.setScale(NUM_DECIMALS, ROUNDING_MODE).doubleValue();
  }

  public static double getFeelsLike(double temperature, double humidity, double windspeed) {
    // The thresholds 26.6667°C and 10°C are 80°F and 50°F. Between them, the rounded air
    // temperature is returned.
    if (temperature > 26.6667) {
      return getHeatIndex(temperature, humidity);
    } else if (temperature < 10) {
      return getWindChill(temperature, windspeed);
    } else {
      BigDecimal a = new BigDecimal(temperature);
      return a.setScale(NUM_DECIMALS, ROUNDING_MODE).doubleValue();
    }
  }

  public static double getWindChill(double temperature, double windspeed) {
    // convert inputs to imperial
    double t = 1.8 * temperature + 32;
    // Converts m/s to mph. For example, 1 m/s is about 2.24 mph, so below about 1.34 m/s the plain
    // temperature is returned.
    double w = windspeed * 3600 * 3.2808 / 5280;
    if (t > 50 || w < 3) {
      // outside the range of the wind chill formula - return temperature
      BigDecimal a = new BigDecimal(temperature);
      return a.setScale(NUM_DECIMALS, ROUNDING_MODE).doubleValue();
    }
    double wc = 35.74 + 0.6215 * t - 35.75 * (Math.pow(w, 0.16)) + 0.4275 * t * (Math.pow(w, 0.16));
    // convert result wind chill to Celsius
    double windchill = (wc - 32) / 1.8;
    BigDecimal a = new BigDecimal(windchill);
    return a.setScale(NUM_DECIMALS, ROUNDING_MODE).doubleValue();
  }

  public static double getSeaLevelPressure(double pressure, double temperature, double elevation, double stationElevation) {
    return calcSeaPressure(pressure, (elevation + stationElevation), temperature);
  }

  private static double calcSeaPressure(double pressure, double altitude, double temp) {
    // mean sea-level pressure (MSLP) is calculated from the absolute pressure (QFE)
    // using the barometric and hypsometric equations to estimate the effect of altitude.
    double temperature = temp + 273.15;
    double tempGradient = 0.0065;
    // Temperature is taken in Kelvin. Pressure is only scaled by a ratio, so the result has the
    // same unit as the input.
    double sealevelPressure = pressure * Math.pow((1 - (altitude * tempGradient / (temperature + altitude * tempGradient))), -5.257);
    BigDecimal a = new BigDecimal(sealevelPressure);
    return a.setScale(NUM_DECIMALS, ROUNDING_MODE).doubleValue();
  }


  public static String getHeadingString(double directionDegrees, BigDecimal num_cardinals) {
    String[] directions = {"N", "N¼E", "N½E", "N¾E", "NbE", "NbE¼E", "NbE½E", "NbE¾E", "NNE", "NNE¼E", "NNE½E", "NNE¾E", "NEbN", "NE¾N", "NE½N",
        "NE¼N", "NE", "NE¼E", "NE½E", "NE¾E", "NEbE", "NEbE¼E", "NEbE½E", "NEbE¾E", "ENE", "ENE¼E", "ENE½E", "ENE¾E", "EbN", "E¾N", "E½N", "E¼N", "E",
        "E¼S", "E½S", "E¾S", "EbS", "ESE¾E", "ESE½E", "ESE¼E", "ESE", "SEbE¾E", "SEbE½E", "SEbE¼E", "SEbE", "SE¾E", "SE½E", "SE¼E", "SE", "SE¼S", "SE½S",
        "SE¾S", "SEbS", "SSE¾E", "SSE½E", "SSE¼E", "SSE", "SbE¾E", "SbE½E", "SbE¼E", "SbE", "S¾E", "S½E", "S¼E", "S", "S¼W", "S½W", "S¾W", "SbW",
        "SbW¼W", "SbW½W", "SbW¾W", "SSW", "SSW¼W", "SSW½W", "SSW¾W", "SWbS", "SW¾S", "SW½S", "SW¼S", "SW", "SW¼W", "SW½W", "SW¾W", "SWbW", "SWbW¼W",
        "SWbW½W", "SWbW¾W", "WSW", "WSW¼W", "WSW½W", "WSW¾W", "WbS", "W¾S", "W½S", "W¼S", "W", "W¼N", "W½N", "W¾N", "WbN", "WNW¾W", "WNW½W", "WNW¼W",
        "WNW", "NWbW¾W", "NWbW½W", "NWbW¼W", "NWbW", "NW¾W", "NW½W", "NW¼W", "NW", "NW¼N", "NW½N", "NW¾N", "NWbN", "NNW¾W", "NNW½W", "NNW¼W", "NNW",
        "NbW¾W", "NbW½W", "NbW¼W", "NbW", "N¾W", "N½W", "N¼W", "N"};
    // The bin width keeps its fraction: 16 cardinals gives 22.5. A zero num_cardinals throws
    // ArithmeticException.
    BigDecimal bin = BigDecimal.valueOf(360).divide(num_cardinals, MathContext.DECIMAL64);
    // Rounds the heading to the nearest bin. For example, with 16 cardinals, 100° / 22.5 = 4.44
    // rounds to 4, and the next line divides back to bin 4; 4 * 8 = index 32, which is "E".
    BigDecimal pos = BigDecimal.valueOf(directionDegrees).divide(bin, 0, RoundingMode.HALF_UP)
        .setScale(0, RoundingMode.HALF_DOWN)
        .multiply(bin);
    pos = pos.divide(bin, 0, BigDecimal.ROUND_HALF_UP);
    // The step 128 / num_cardinals must divide exactly or BigDecimal.divide throws
    // ArithmeticException; only its integer part is used. The table has 129 entries, so index 128
    // ("N") covers headings that round up to 360°.
    int i = pos.intValue() * BigDecimal.valueOf(128).divide(num_cardinals).intValue();
    return directions[i];
  }

}
