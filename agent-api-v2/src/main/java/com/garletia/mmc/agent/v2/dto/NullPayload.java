package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;

/**
 * This class represents a null payload inside a ServiceAuditMessage.
 */
public final class NullPayload implements Serializable {
	/**
	 * Has no fields and does not override equals, so test for it with instanceof, not with equals
	 * against another instance.
	 */
	private static final long serialVersionUID = 1L;
}
