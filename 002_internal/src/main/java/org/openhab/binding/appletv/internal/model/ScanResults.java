/*
 * Holds the outcome of a device scan: a result string, a timestamp and the devices found, for
 * reading from JSON and for logging.
 */
package org.openhab.binding.appletv.internal.model;

import java.util.ArrayList;
import java.util.Date;

public class ScanResults {
    String result;
    Date datetime;
    /**
     * Starts empty rather than null, so callers can iterate even when the JSON omits devices.
     */
    ArrayList<ATVDevice> devices = new ArrayList<ATVDevice>();

    public String getResult() {
        return result;
    }

    public Date getDatetime() {
        return datetime;
    }

    public ArrayList<ATVDevice> getDevices() {
        return devices;
    }

    @Override
    public String toString() {
        return "ScanResults{" + "result='" + result + '\'' + ", datetime=" + datetime + ", devices=" + devices + '}';
    }
}
