/*
 * Collects the settings for an SnmpAction through chained setters and then hands itself to the
 * action. The action reads these fields whenever it initializes or sends, so later changes to the
 * builder still reach an action that is already built. build() checks only that the target
 * address, local address and OID are set. The version 3 credentials are not checked.
 */
package com.garletia.console.alert.builder;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;

public class SnmpActionBuilder {

	protected String targetAddress;
	protected String localAddress;
	protected String oid;
	/**
	 * Defaults are version 2c, one retry, and a 5000 timeout that snmp4j interprets as
	 * milliseconds.
	 */
	protected int snmpVersion = SnmpConstants.version2c;
	protected int retries = 1;
	protected int timeout = 5000;
	protected AlertFactory<String> value;
	/**
	 * When set, the action uses this session instead of opening its own UDP transport.
	 */
	protected Snmp snmp; 
	/**
	 * When set, the action builds each trap's target from the alert with this factory and ignores
	 * the address, retry, timeout and version settings.
	 */
	@SuppressWarnings("rawtypes")
	protected AlertFactory<Target> target;
	
	// SNMP v3
	protected String userName;
	/**
	 * These two secrets become the MD5 authentication and DES privacy passwords of the version 3
	 * user, whose name is also used as the target's security name.
	 */
	protected String authenticationPassword;
	protected String privacyPassphrase;

	
	public SnmpAction build() throws IOException {
		if (targetAddress == null) {
			throw new IllegalArgumentException("A target address for the SNMP trap must be specified.");			
		}
		if (localAddress == null) {
			throw new IllegalArgumentException("An origin address for the SNMP trap must be specified.");
		}
		if (oid == null) {
			throw new IllegalArgumentException("An OID for the SNMP trap must be specified.");
		}
		return new SnmpAction(this);
	}
	
	public SnmpActionBuilder retries(int retries) {
		this.retries = retries;
		return this;
	}
	
	public SnmpActionBuilder timeout(int timeout) {
		this.timeout = timeout;
		return this;
	}
	
	public SnmpActionBuilder version2c() {
		this.snmpVersion = SnmpConstants.version2c;
		return this;
	}
	
	public SnmpActionBuilder version3() {
		this.snmpVersion = SnmpConstants.version3;
		return this;
	}
	
	public SnmpActionBuilder targetAddress(String target) {
		this.targetAddress = target;
		return this;
	}
	
	public SnmpActionBuilder localAddress(String address) {
		this.localAddress = address;
		return this;
	}
	
	public SnmpActionBuilder oid(String oid) {
		this.oid = oid;
		return this;
	}
	
	public SnmpActionBuilder value(AlertFactory<String> value) {
		this.value = value;
		return this;
	}
	
	public SnmpActionBuilder target(AlertFactory<Target> target) {
		this.target = target;
		return this;
	}
	
	public SnmpActionBuilder userName(String userName) {
		this.userName = userName;
		return this;
	}
	
	public SnmpActionBuilder authenticationPassword(String authenticationPassword) {
		this.authenticationPassword = authenticationPassword;
		return this;
	}
	
	public SnmpActionBuilder privacyPassphrase(String privacyPassphrase) {
		this.privacyPassphrase = privacyPassphrase;
		return this;
	}
	
	public SnmpActionBuilder snmp(Snmp snmp) {
		this.snmp = snmp;
		return this;
	}
}
