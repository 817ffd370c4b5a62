package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;

/**
 * How the server's secure shell is reached: its port, and a password when password authentication
 * is used (public key authentication otherwise).
 */
public class SecureShellDetails implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * 0 until set.
     */
    private int port;
    /**
     * Null when public key authentication is used instead of a password.
     */
    private String password;

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
