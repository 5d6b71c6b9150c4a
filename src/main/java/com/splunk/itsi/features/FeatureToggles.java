/*
 * Reads a comma-separated list of feature names from the rules_engine_feature_disabled_list
 * property once, at class initialization, and answers whether a FeatureNames constant is in that
 * list.
 */
package com.splunk.itsi.features;

import com.splunk.itsi.utils.PropertyLoader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class FeatureToggles {
    private static final Logger LOGGER = LogManager.getLogger(FeatureToggles.class.getName());

    private static Set<String> featureDisabledListSet;

    static {
        String strFeatureDisabledList = PropertyLoader.getProperty("rules_engine_feature_disabled_list", "");
        // Splits on commas along with any whitespace around them, so "A , B" yields A and B, while
        // spaces at the very ends of the list stay attached.
        featureDisabledListSet = new HashSet<>(Arrays.asList(strFeatureDisabledList.split("\\s*,\\s*")));
    }

    public static boolean isFeatureDisabled(FeatureNames featureName) {
        // Exact, case-sensitive match on the enum constant name; a null argument throws
        // NullPointerException.
        return featureDisabledListSet.contains(featureName.toString());
    }
}
