/*
 * Declares a public class that has no fields or methods of its own.
 */
package org.mule.galaxy.ee.common.charts.config;

public class AdvancedOptionsAggregateConfigField  {
}
