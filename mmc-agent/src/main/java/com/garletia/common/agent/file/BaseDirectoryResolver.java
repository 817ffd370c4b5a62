/*
 * Supplies the base directory that chained services resolve paths against.
 */
package com.garletia.common.agent.file;

public interface BaseDirectoryResolver {
	
	public String getBaseDirectory();

}
