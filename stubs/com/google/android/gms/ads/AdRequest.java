// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which no registry here
// serves: a request that keeps its test devices and keywords.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Keywords and test devices are public fields here, where the SDK's AdRequest exposes keywords
 * through getKeywords().
 */
public class AdRequest {
    public final Set<String> testDevices;
    public final Set<String> keywords;

    AdRequest(Builder builder) {
        testDevices = new HashSet<>(builder.testDevices);
        keywords = new HashSet<>(builder.keywords);
    }

    public static class Builder {
        final Set<String> testDevices = new HashSet<>();
        final Set<String> keywords = new HashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
