package com.bririlin.appstudio.config;

/**
 * A configuration feed could not be read or stored.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
