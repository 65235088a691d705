/*
 * Reads seven command-line values, parses the first six as double and the last as BigDecimal, and
 * prints one labelled line for each WeatherUtils result. The dew point is computed once, ahead of
 * the printing, because the dew-point depression line reuses it.
 */
package examples;

import java.math.BigDecimal;

import org.openhab.binding.weathercalculations.utils.WeatherUtils;

/**
 * Prints each weather calculation of part 012 for the values given on the command line:
 * temperature (°C), relative humidity (%), wind speed (m/s), pressure (hPa), elevation (m),
 * heading (°) and number of compass points.
 */
public class WeatherExample {

    public static void main(String[] args) {
        // Any count other than exactly seven prints the usage to standard error and exits with
        // status 2, before anything is parsed.
        if (args.length != 7) {
            System.err.println("usage: WeatherExample <temp °C> <humidity %> <wind m/s> <pressure hPa> <elevation m> <heading °> <points>");
            System.exit(2);
        }
        // Double.parseDouble throws NumberFormatException on text such as "abc", which ends the
        // run with a stack trace; scientific forms such as "1e3" are accepted and read as 1000.
        double temp = Double.parseDouble(args[0]);
        double rh = Double.parseDouble(args[1]);
        double wind = Double.parseDouble(args[2]);
        double pressure = Double.parseDouble(args[3]);
        double elevation = Double.parseDouble(args[4]);
        double heading = Double.parseDouble(args[5]);
        BigDecimal points = new BigDecimal(args[6]);
        // Kept in a variable because both its own line and the depression line below need it.
        double dewPoint = WeatherUtils.getDewPoint(temp, rh);
        System.out.println("heat index          " + WeatherUtils.getHeatIndex(temp, rh) + " °C");
        System.out.println("humidex             " + WeatherUtils.getHumidex(temp, rh) + " °C");
        System.out.println("feels like          " + WeatherUtils.getFeelsLike(temp, rh, wind) + " °C");
        System.out.println("wind chill          " + WeatherUtils.getWindChill(temp, wind) + " °C");
        System.out.println("dew point           " + dewPoint + " °C");
        System.out.println("dew-point depression " + WeatherUtils.getDewPointDep(temp, dewPoint) + " °C");
        System.out.println("vapour pressure     " + WeatherUtils.getVaporPressure(temp, rh) + " hPa");
        System.out.println("wet-bulb            " + WeatherUtils.getWetBulbTemperature(temp, rh) + " °C");
        System.out.println("sea-level pressure  " + WeatherUtils.getSeaLevelPressure(pressure, temp, elevation, 0) + " hPa");
        System.out.println("heading             " + WeatherUtils.getHeadingString(heading, points));
    }
}
