/*
 * RPC exception subtype, also marked IsSerializable, that adds no fields or behavior.
 */
package com.garletia.mmc;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.mule.galaxy.web.client.RPCException;

public class ServerDownException extends RPCException implements IsSerializable {

    private static final long serialVersionUID = 1L;

}
