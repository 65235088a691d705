/*
 * Holds one scanned device as read from JSON by Gson: its identity strings, a list of Service
 * entries and a nested DeviceInfo, with getters and a toString for logging.
 */
package org.openhab.binding.appletv.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ATVDevice {
    /**
     * The empty-string defaults stay in place when the JSON lacks these keys, whereas services and
     * deviceInfo stay null.
     */
    String identifier = "";
    String name = "";
    String address = "";
    ArrayList<Service> services;
    @SerializedName("device_info")
    DeviceInfo deviceInfo;

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public ArrayList<Service> getServices() {
        return services;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public String toString() {
        return "ATVDevice{" + "identifier='" + identifier + '\'' + ", name='" + name + '\'' + ", address='" + address
                + '\'' + ", services=" + services + ", deviceInfo=" + deviceInfo + '}';
    }
}
