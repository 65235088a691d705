/*
 * Wraps an array of FeatureInfo and answers lookups by name through a map built from that array on
 * first use.
 */
package org.openhab.binding.appletv.internal.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Features {
    FeatureInfo[] features;
    Map<String, FeatureInfo> featureMap = null;

    public FeatureInfo[] getFeatures() {
        return features;
    }

    public FeatureInfo getFeature(String name) {
        if (featureMap == null) {
            buildMap();
        }
        return featureMap.get(name);
    }

    /**
     * Fills a local map and assigns it to featureMap only once it is complete; features must be
     * non-null, and for duplicate names the later entry wins.
     */
    protected synchronized void buildMap() {
        Map<String, FeatureInfo> map = new HashMap<String, FeatureInfo>();
        for (FeatureInfo fi : features) {
            map.put(fi.name, fi);
        }
        featureMap = map;
    }

    @Override
    public String toString() {
        return "Features{" + "features=" + Arrays.asList(features) + '}';
    }
}
