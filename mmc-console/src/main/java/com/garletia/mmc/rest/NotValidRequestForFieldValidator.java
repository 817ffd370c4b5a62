/*
 * Message-less checked exception declared by FieldValidator.validate.
 */
package com.garletia.mmc.rest;

public class NotValidRequestForFieldValidator extends Exception {

    private static final long serialVersionUID = 1L;
    
    public NotValidRequestForFieldValidator() {
        super();
    }

}
