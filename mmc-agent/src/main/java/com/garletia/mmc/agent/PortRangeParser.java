/*
 * Parses either a single port such as "8080" or an inclusive range such as "8000-8010", then
 * iterates over the ports it covers. The constructor validates and fixes minPort, maxPort and
 * portRange, and sets nextPort to minPort. Every iterator reads and advances that one nextPort
 * field, so iteration state lives in the parser, not in each iterator.
 */
package com.garletia.mmc.agent;

import java.util.Iterator;

public class PortRangeParser implements Iterable<Integer> {

	public static final int PORT_UNDEFINED = 0;

	protected int minPort = PORT_UNDEFINED;
	protected int maxPort = PORT_UNDEFINED;
	protected boolean portRange = false;

	protected int nextPort = PORT_UNDEFINED;

	public PortRangeParser(final String portString) {

		// With limit 2 only the first dash splits. For example "10-" gives "10" and an empty
		// string; the empty string then fails Integer.valueOf and ends as an
		// IllegalArgumentException.
		final String[] ports = portString.split("-", 2);

		if (ports.length != 1 && ports.length != 2) {
			throw new IllegalArgumentException("Not a valid port or port range: " + portString);
		}

		this.portRange = ports.length == 2;

		try {
			this.minPort = Integer.valueOf(ports[0]);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("Not a valid port or port range: " + portString);
		}

		// Accepted ports run from 1 to 65534 inclusive.
		if (this.minPort >= 0xffff || this.minPort <= 0) {
			throw new IllegalArgumentException("Not a valid port: " + this.minPort);
		}

		if (this.portRange) {
			try {
				this.maxPort = Integer.valueOf(ports[1]);
			} catch (final NumberFormatException e) {
				throw new IllegalArgumentException("Not a valid port or port range: " + portString);
			}

			if (this.maxPort >= 0xffff || this.maxPort <= 0) {
				throw new IllegalArgumentException("Not a valid port: " + this.maxPort);
			}
		}

		// Without a dash maxPort stays 0, which never equals a valid minPort. So this only fires
		// for input like "80-80", which is then treated as the single port 80.
		if (this.minPort == this.maxPort)
		{
			this.portRange = false;
		}

		if (this.portRange && this.minPort > this.maxPort) {
			throw new IllegalArgumentException("Not a valid port range: " + portString);
		}

		this.nextPort = this.minPort;
	}

	public boolean isRange() {
		return this.portRange;
	}

	@Override
	public Iterator<Integer> iterator() {
		return new Iterator<Integer>() {
			@Override
			public boolean hasNext() {
				// For a range the last port is maxPort, otherwise minPort; "8000-8002" yields
				// 8000, 8001 and 8002.
				final int lastPort = PortRangeParser.this.portRange ? PortRangeParser.this.maxPort : PortRangeParser.this.minPort;
				if (PortRangeParser.this.nextPort <= lastPort) {
					return true;
				}
				return false;
			}

			@Override
			public Integer next() {
				final int result = PortRangeParser.this.nextPort;
				PortRangeParser.this.nextPort++;
				return result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
