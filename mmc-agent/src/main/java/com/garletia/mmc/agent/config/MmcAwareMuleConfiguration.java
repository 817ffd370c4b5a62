/*
 * Extends Mule's default configuration with the MMC bind host and port, stored as string extended
 * properties under fixed keys shared by each setter and its getter.
 */
package com.garletia.mmc.agent.config;

import org.mule.config.DefaultMuleConfiguration;

public class MmcAwareMuleConfiguration extends DefaultMuleConfiguration {

	public void setMmcBindPort(String port) {
		setExtendedProperty("mule.mmc.bind.port", port);
	}
	
	public String getMmcBindPort() {
		return getExtendedProperty("mule.mmc.bind.port");
	}
	
	public void setMmcBindHost(String host) {
		setExtendedProperty("mule.mmc.bind.host", host);
	}
	
	public String getMmcBindHost() {
		return getExtendedProperty("mule.mmc.bind.host");
	}
}
