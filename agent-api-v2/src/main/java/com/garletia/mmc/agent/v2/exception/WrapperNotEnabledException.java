/*
 * Plain checked exception with no message, extending Exception directly rather than
 * AbstractServiceException.
 */
package com.garletia.mmc.agent.v2.exception;

public class WrapperNotEnabledException extends Exception {

    private static final long serialVersionUID = 1L;

}
