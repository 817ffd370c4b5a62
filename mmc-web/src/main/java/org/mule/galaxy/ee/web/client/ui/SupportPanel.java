/*
 * Gives the AbstractInfoPanel base a fixed "Support..." heading and an empty Html body.
 */
package org.mule.galaxy.ee.web.client.ui;

import com.extjs.gxt.ui.client.widget.Html;

import org.mule.galaxy.web.client.ui.panel.AbstractInfoPanel;

public class SupportPanel extends AbstractInfoPanel {
	@Override
	public String getHeading() {
		return "Support...";
	}

	@Override
	public Html getText() {
		return new Html();
	}
}
