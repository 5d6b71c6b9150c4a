/*
 * Declares an empty type with no fields or methods, so it holds no preview data.
 */
package com.splunk.itsi.rule.engine.message;

public class PreviewResult {
}
