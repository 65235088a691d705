/*
 * Carries a device's hardware and software details, with snake_case JSON keys mapped onto fields
 * by SerializedName.
 */
package org.openhab.binding.appletv.internal.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    String model;
    @SerializedName("operating_system")
    String operatingSystem;
    String version;
    @SerializedName("build_number")
    String buildNumber;
    String mac;

    public String getModel() {
        return model;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getMac() {
        return mac;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" + "model='" + model + '\'' + ", operatingSystem='" + operatingSystem + '\'' + ", version='"
                + version + '\'' + ", buildNumber='" + buildNumber + '\'' + ", mac='" + mac + '\'' + '}';
    }

    /**
     * Prefixes the model with a label only when it begins with "Gen", so "Gen4" becomes "AppleTV
     * Gen4" while other models pass through unchanged; model must be non-null or startsWith
     * throws.
     */
    public Object getNiceModel() {
        if (model.startsWith("Gen")) {
            return "AppleTV " + model;
        } else {
            return model;
        }
    }
}
