/*
 * Marker interface declaring no members to implement.
 */
package com.splunk.itsi.correlation.engine.utils;

public interface FactorValue {

}
