/*
 * Fixed percentage thresholds, each with its display label: tens from "10%" to "90%", then single
 * steps from "95%" to "99%".
 */
package com.garletia.console.client.alert.renderer;

public enum ThresholdValue
{
    PERCENT_10("10%"), PERCENT_20("20%"), PERCENT_30("30%"), PERCENT_40(
            "40%"), PERCENT_50("50%"), PERCENT_60("60%"), PERCENT_70(
            "70%"), PERCENT_80("80%"), PERCENT_90("90%"), PERCENT_95(
            "95%"),
    PERCENT_96("96%"), PERCENT_97("97%"), PERCENT_98(
            "98%"), PERCENT_99("99%");

    private final String value;

    private ThresholdValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
