package com.garletia.console;

/**
 * The server groups created when the console is installed.
 */
public enum ServerGroup
{
    PRODUCTION("Production"),
    STAGING("Staging"),
    TEST("Test"),
    DEVELOPMENT("Development");

    /**
     * The display name returned by getName(). It differs from the enum's name(), e.g. "Production"
     * against PRODUCTION.
     */
    private final String name;

    ServerGroup(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
