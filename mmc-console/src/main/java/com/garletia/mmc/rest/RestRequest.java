/*
 * Empty abstract base type that the validate methods of RequestManager and ServerIdsValidator
 * accept.
 */
package com.garletia.mmc.rest;

public abstract class RestRequest {

	
}
