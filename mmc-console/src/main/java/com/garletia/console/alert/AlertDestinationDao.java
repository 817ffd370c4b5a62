/*
 * Ties the generic Galaxy Dao to alert destinations without adding any methods.
 */
package com.garletia.console.alert;

import org.mule.galaxy.Dao;

public interface AlertDestinationDao extends Dao<AlertDestination> {
}
