package com.splunk.itsi.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Properties loader
 *
 */
public class PropertyLoader {

    private final static Logger LOGGER = LogManager.getLogger(PropertyLoader.class);

    /**
     * Each layer keeps a Properties used only while loading and a map the getters read; a null map
     * means the layer is not loaded.
     */
    private static Properties defaultProperties;
    private static Map<Object, Object> defaultPropertiesMap;

    private static Properties properties;
    private static Map<Object, Object> propertiesMap;

    private static Properties localProperties;
    private static Map<Object, Object> localPropertiesMap;

    /**
     * Classpath resource name for the default layer, overridable with the propertyFileName system
     * property.
     */
    private static final String propertyFileName = System.getProperty("propertyFileName",
                                                              "itsi_rules_engine.properties");

    /**
     * Name of the system property whose value is the user file path, not the path itself.
     */
    private static final String propertyEnvName = System.getProperty("propertyEnvName",
                                                       "itsiRulesEngine.configurationFile");
    private static final String localPropertyEnvName = System.getProperty("localPropertyEnvName",
                                                               "itsiRulesEngine.localConfigurationFile");
    static {
        // An IOException from the default layer ends this block early, so the user and local
        // layers are not loaded during class initialization.
        try {
            /*
             * initialize default package properties
             */
            initializeDefaultProperties();

            /*
             * initialize user defined properties
             */
            initializeProperties();

            /*
             * initialize local user defined properties
             */
            initializeLocalProperties();

        } catch (FileNotFoundException e) {
            // Failures are only logged so class initialization still succeeds; getters then fall
            // back to caller defaults.
            LOGGER.error(e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    private PropertyLoader() {
        // Static holder only; this blocks reflective instantiation as well.
        throw new IllegalAccessError("Can't initialize instance of this class");
    }
    /**
     * Initialize default packaged properties.
     * Does nothing if the default properties have already been loaded.
     * And when this method executed successfully, application can safely use getProperty
     * to get values from the default properties file.
     * @throws IOException when the property file cannot be read.
     */
    public static void initializeDefaultProperties() throws IOException {

        // Once loaded, calls are no-ops until clearProperties resets the map to null.
        if (null != defaultPropertiesMap) {
            return;
        }

        InputStream inputStream = PropertyLoader.class.getClassLoader()
               .getResourceAsStream(propertyFileName);
        // A missing resource is logged, not thrown, and the map stays null, so a later call tries
        // again.
        if (inputStream != null) {
            defaultProperties = new Properties();
            try {
                defaultProperties.load(inputStream);
                LOGGER.info("Successfully loaded default properties from inside jar.");
                // The entries are copied into a map so the Properties buffer can be dropped below.
                defaultPropertiesMap = defaultProperties.entrySet().stream()
                                    .collect( Collectors.
                                         toMap(e -> e.getKey(), e -> e.getValue()));
            } catch (IOException e) {
                LOGGER.error("Could not load default properties: " + e.getMessage(), e);
                // Rethrown so the static block logs it and skips the remaining layers.
                throw e;
            } finally {
                // The Properties buffer is cleared and dropped whether or not loading succeeded.
                if (null != defaultProperties) {
                    defaultProperties.clear();
                }
                defaultProperties = null;
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Could not close default properties resource: " + e.getMessage(), e);
                }
            }
        } else {
            LOGGER.error("No resource file={} so could not load default properties.", propertyFileName);
        }
    }

    /**
     * Initialize user defined properties.
     *
     * In order to use user defined properties, before start using any method
     * in this library. Application must load properties in here.
     * If {@value #propertyEnvName} is not set or file is not found,
     * or could not load properties from the file then all the concerned getter will
     * get default value from
     * {@link PropertyLoader#initializeDefaultProperties()}
     * or will get default from user arguments.
     *
     * e.g.
     *  int propInt = PropertyLoader.getProperty("key1", 1);
     *  string propStr = PropertyLoader.getProperty("key2");
     */
    public static void initializeProperties() {
        if (null != propertiesMap) {
            return;
        }

        // An unset system property skips this layer silently; the map stays null, so setting it
        // and calling again loads the file.
        String propertyFile = System.getProperty(propertyEnvName);
        if (null == propertyFile) {
            return;
        }

        FileInputStream fileInputStream = null;
        try {
            // A relative path is resolved against the process working directory.
            fileInputStream = new FileInputStream(propertyFile);
            properties = new Properties();
            properties.load(fileInputStream);
            LOGGER.info("Successfully loaded {} properties file.", propertyEnvName);
            propertiesMap = properties.entrySet().stream()
                             .collect( Collectors.
                                    toMap(e -> e.getKey(), e -> e.getValue()));
        } catch (FileNotFoundException e) {
            // A missing file is not an error; getters fall back to the lower layers.
            LOGGER.debug("{} properties file is not defined.", propertyEnvName);
        } catch (IOException e) {
            LOGGER.warn("Failed to load {} properties file.", propertyEnvName);
        } finally {
            if (null != properties) {
                properties.clear();
            }
            properties = null;
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Failed to close {} properties file.", propertyEnvName);
                }
            }
        }
    }

    /**
     * Initialize user defined properties.
     *
     * In order to use user defined properties, before start using any method
     * in this library. Application must load properties in here.
     * If {@value #localPropertyEnvName} is not set or file is not found,
     * or could not load properties from the file then all the concerned getter will
     * get default value from
     * {@link PropertyLoader#initializeDefaultProperties()}
     * or will get default from user arguments.
     *
     * e.g.
     *  int propInt = PropertyLoader.getProperty("key1", 1);
     *  string propStr = PropertyLoader.getProperty("key2");
     */
    public static void initializeLocalProperties() {
        if (null != localPropertiesMap) {
            return;
        }

        // Same rules as the user layer, read from a separate system property.
        String localPropertyFile = System.getProperty(localPropertyEnvName);
        if (null == localPropertyFile) {
            return;
        }

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(localPropertyFile);
            localProperties = new Properties();
            localProperties.load(fileInputStream);
            LOGGER.info("Successfully loaded {} properties file.", localPropertyEnvName);
            localPropertiesMap = localProperties.entrySet().stream()
                             .collect( Collectors.
                                    toMap(e -> e.getKey(), e -> e.getValue()));
        } catch (FileNotFoundException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{} properties file is not defined.", localPropertyEnvName);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to load {} properties file.", localPropertyEnvName);
        } finally {
            if (null != localProperties) {
                localProperties.clear();
            }
            localProperties = null;
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Failed to close {} properties file.", localPropertyEnvName);
                }
            }
        }
    }
    /**
     * Get property().
     * @param name key
     * @return value of key or null.
     */
    public static String getProperty(String name) {
        // Precedence is local over user over default; getOrDefault keeps the lower layer's value
        // when a key is absent. E.g. default key1=1, user key1=2 gives "2"; local key1=3 then
        // gives "3".
        Object o = null;
        if (null != defaultPropertiesMap) {
            o = defaultPropertiesMap.get(name);
        }
        if (null != propertiesMap) {
            o = propertiesMap.getOrDefault(name, o);
        }
        if (null != localPropertiesMap) {
            o = localPropertiesMap.getOrDefault(name, o);
        }
        if (null != o) {
            // Values are trimmed, so a blank value returns "" rather than null and the typed
            // getters do not use their default.
            return o.toString().trim();
        }
        return null;
    }

    /**
     * Get property
     * @param name key
     * @param defaultValue if key doesn't exist returns default value.
     * @return value of key or default value.
     */
    public static String getProperty(String name, String defaultValue) {
        String prop = getProperty(name);
        if (null == prop) {
            return defaultValue;
        }
        return prop;
    }

    /**
     * Get property
     * @param name key
     * @param defaultValue if key doesn't exist returns default value.
     * @return int value of the key.
     */
    public static int getProperty(String name, int defaultValue) {
        String prop = getProperty(name);
        if (null == prop) {
            return defaultValue;
        }
        // A value that is not a whole number, including "", throws NumberFormatException instead
        // of returning the default; " 42 " works because of trimming.
        return Integer.valueOf(prop);
    }

    /**
     * Get double property
     * @param name
     * @param defaultValue double value if property file doesn't have value
     * of the key.
     * @return double value of the key.
     */
    public static double getProperty(String name, double defaultValue) {
        String prop = getProperty(name);
        if (null == prop) {
            return defaultValue;
        }
        // A value that does not parse as a number throws NumberFormatException.
        return Double.valueOf(prop);
    }

    /**
     * Get long property
     * @param name
     * @param defaultValue long value if property file doesn't have value
     * of the key.
     * @return long value of the key.
     */
    public static long getProperty(String name, long defaultValue) {
        String prop = getProperty(name);
        if (null == prop) {
            return defaultValue;
        }
        return Long.valueOf(prop);
    }

    /**
     * Get boolean property
     * @param name
     * @param defaultValue boolean value if property file doesn't have value of the key.
     * @return boolean value of the key.
     */
    public static boolean getProperty(String name, boolean defaultValue) {
        String prop = getProperty(name);
        if (null == prop) {
            return defaultValue;
        }
        // Never throws: any value other than "true" (any case) gives false, even when defaultValue
        // is true.
        return Boolean.valueOf(prop);
    }

    /**
     * Clear properties, all resources maintained by the property loader.
     */
    public static void clearProperties() {
        // Nulls every map so the next initialize call reloads that layer; the static block does
        // not run again.
        if (null != properties) {
            properties.clear();
        }
        properties = null;

        if (null != defaultProperties) {
            defaultProperties.clear();
        }
        defaultProperties = null;

        if (null != localProperties) {
            localProperties.clear();
        }
        localProperties = null;

        if (null != propertiesMap) {
            propertiesMap.clear();
        }
        propertiesMap = null;

        if (null != defaultPropertiesMap) {
            defaultPropertiesMap.clear();
        }
        defaultPropertiesMap = null;

        if (null != localPropertiesMap) {
            localPropertiesMap.clear();
        }
        localPropertiesMap = null;
    }
}
