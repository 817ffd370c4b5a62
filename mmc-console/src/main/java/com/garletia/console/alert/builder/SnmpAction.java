/*
 * Sends an SNMP trap for each raised alert, using settings that it reads live from the
 * SnmpActionBuilder that created it. initialize() must run before doAction(). It either takes a
 * caller-supplied Snmp session from the builder or opens a UDP transport on the local address, and
 * for version 3 it registers a USM user on the shared SecurityModels singleton. doAction() builds
 * a trap PDU from the alert and sends it to a target. That target comes from the builder's target
 * factory, or else is assembled from the address, retry, timeout and version settings. destroy()
 * closes whichever session is held.
 */
package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAction implements AlertAction {

	private Snmp snmp;
	private SnmpActionBuilder builder;
	/**
	 * Generated once per instance and used as the local engine ID of the USM built for version 3.
	 */
	private byte[] engineId = MPv3.createLocalEngineID();
	
	public SnmpAction(SnmpActionBuilder snmpActionBuilder) {
		this.builder = snmpActionBuilder;
	}
	
	@Override
	public void initialize() throws IOException {
		// A session supplied through the builder takes precedence over opening a new one, and
		// destroy() closes it too.
		if (builder.snmp != null) {
			snmp = builder.snmp;
		} else {
			snmp = createSnmp();
		}
	}
	
	@Override
	public void doAction(RaisedAlert alert) throws Exception {
		PDU pdu;
		// Version 3 messages carry a scoped PDU, so the PDU class follows the configured version.
		if (builder.snmpVersion == SnmpConstants.version3) {
			pdu = new ScopedPDU();
		} else {
			pdu = new PDU();
		}
		pdu.setType(PDU.TRAP);
		// Three bindings are sent: sysName carries the alert name, snmpTrapOID the configured trap
		// OID, and sysDescr the text from getValue().
		pdu.add(new VariableBinding(SnmpConstants.sysName, new OctetString(alert.getName())));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(builder.oid)));
		pdu.add(new VariableBinding(SnmpConstants.sysDescr, new OctetString(getValue(alert))));
		snmp.send(pdu, createTarget(alert));
	}

	@SuppressWarnings("rawtypes")
	protected Target createTarget(RaisedAlert alert) {
		// A target factory replaces all of the address, security, retry, timeout and version
		// settings below.
		if (builder.target != null) {
			return builder.target.build(alert);
		}
		Target target;

		if (builder.snmpVersion == SnmpConstants.version3) {
			target = new UserTarget();
			((UserTarget) target).setSecurityLevel(SecurityLevel.AUTH_PRIV);
			((UserTarget) target).setSecurityName(new OctetString(builder.userName));
		} else {
			target = new CommunityTarget();
			((CommunityTarget) target).setCommunity(new OctetString("public"));
		}

		target.setAddress(getTargetAddress());
		target.setRetries(builder.retries);
		target.setTimeout(builder.timeout);
		target.setVersion(builder.snmpVersion);
		return target;
	}

	private String getValue(RaisedAlert alert) {
		if (builder.value != null) {
			return builder.value.build(alert);
		}
		return alert.getDescription();
	}

	protected Snmp createSnmp() throws IOException {
		TransportMapping transport = createTransport();

		if (builder.snmpVersion == SnmpConstants.version3) {
			SecurityModels.getInstance().addSecurityModel(createSecurityModel());
		}
		return new Snmp(transport);
	}

	protected TransportMapping createTransport() throws IOException {
		UdpAddress localAdress = getLocalAddress();
		if (localAdress == null) {
			throw new IllegalArgumentException(String.format("Invalid local address <%s>", builder.localAddress));
		}
		return new DefaultUdpTransportMapping(localAdress, true);
	}

	private UdpAddress getLocalAddress() {
		return (UdpAddress) GenericAddress.parse(builder.localAddress);
	}

    private UdpAddress getTargetAddress() {
        return (UdpAddress) GenericAddress.parse(builder.targetAddress);
    }

    protected USM createSecurityModel() {
        // The user authenticates with MD5 and encrypts with DES, which matches the AUTH_PRIV level
        // set on version 3 targets.
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(engineId), 0);
        UsmUser user = new UsmUser(new OctetString(builder.userName), AuthMD5.ID, new OctetString(builder.authenticationPassword), PrivDES.ID, new OctetString(builder.privacyPassphrase));
        usm.addUser(new OctetString(builder.userName), user);
        return usm;
    }

	public Snmp getSnmp() {
		return snmp;
	}

	@Override
	public void destroy() throws IOException {
		if (snmp != null) {
			snmp.close();
		}
	}

}
