/*
 * Contract for pulling a set of string values out of a request and then applying them to an
 * object.
 */
package com.garletia.mmc.rest;

import java.util.Set;

public interface FieldValidator<T> {
    
    Set<String> validate(RestRequest request) throws NotValidIdException, NotValidNameException, NotValidRequestForFieldValidator;
    
    void translate(Set<String> values, T object);
    
}
