package com.garletia.console.alert;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * How alert notifications are sent: by e-mail or as SNMP traps.
 */
public enum AlertDestinationType implements IsSerializable
{
    Email,
    SNMP;

    /**
     * @param name the name of a type, as toString() gives it
     * @return the type of that name
     * @throws IllegalArgumentException when no type has that name
     */
    public static AlertDestinationType fromString(String name)
    {
        // Matches the enum's toString, which is the constant name, "Email" or "SNMP". The match is
        // case-sensitive, and a null name finds no type.
        for (AlertDestinationType type : values())
        {
            if (type.toString().equals(name))
            {
                return type;
            }
        }
        throw new IllegalArgumentException("No alert destination type named " + name);
    }
}
