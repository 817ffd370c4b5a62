/*
 * Builds a value from a raised alert, such as a message subject or body.
 */
package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

public interface AlertFactory<T> {
    
    T build(RaisedAlert alert);
    
}
