/*
 * Action run for each alert that passes a listener's checks. initialize runs at install and
 * destroy runs when the listener is removed.
 */
package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

public interface AlertAction {

    void initialize() throws Exception;
    
    void doAction(RaisedAlert alert) throws Exception;
    
    void destroy() throws Exception;
}
