package com.garletia.console.client.alert.renderer;

import com.garletia.console.alert.AlertDefinitionType;

/**
 * The alert types of the console: server up/down and URL health are raised by the console itself,
 * the others are deployed to the agent as watches.
 */
public class AlertDefinitionTypes
{
    public static final AlertDefinitionType LOG = new AlertDefinitionType("LOG", "Log");

    public static final AlertDefinitionType STATS = new AlertDefinitionType("STATS", "Statistics");

    /**
     * The three types built with true are SERVER_UP, SERVER_DOWN and URL_HEALTH, the ones the
     * class comment names as raised by the console. The rest use the two-argument constructor.
     */
    public static final AlertDefinitionType SERVER_UP = new AlertDefinitionType("SERVER_UP", "Server Up", true);

    public static final AlertDefinitionType SERVER_DOWN = new AlertDefinitionType("SERVER_DOWN", "Server Down", true);

    public static final AlertDefinitionType LOW_MEMORY = new AlertDefinitionType("LOW_MEMORY", "Low Memory");

    public static final AlertDefinitionType URL_HEALTH = new AlertDefinitionType("URL_HEALTH", "URL Health", true);

    public static final AlertDefinitionType JMX_ATTRIBUTE = new AlertDefinitionType("JMX_ATTRIBUTE", "JMX Attribute");
}
