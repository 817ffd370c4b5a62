package com.garletia.mmc.client.ui;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.tips.ToolTipConfig;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Widget;
import com.garletia.console.client.server.ServerUIUtil;
import com.garletia.mmc.MuleServerTypeDestination;
import com.garletia.mmc.Server;

import org.mule.galaxy.web.client.ui.panel.WidgetHelper;

/**
 * Helper class with methods to render Service Status in the UI.
 */
public class ServiceStatusRendererFactory {
	/**
	 * Implements a generic GXT Grid column renderer that provides an HtmlContainer with service status
	 * information about the given Model.
	 * 
	 * @return an instance of GridCellRenderer for "services" columns in GXT grids
	 */
	public GridCellRenderer<BeanModel> getStatusAsGridCell() {
		return new GridCellRenderer<BeanModel>() {		
			public Object render(BeanModel model, String property,
					ColumnData columnData, int rowIndex, int colIndex,
					ListStore<BeanModel> store, Grid<BeanModel> grid) {
				
				// Every row bean is assumed to be a MuleServerTypeDestination. Any other bean type
				// throws ClassCastException.
				MuleServerTypeDestination destination = (MuleServerTypeDestination) model.getBean();
				
				// Calling equals on the constant means a null status falls through to the
				// not-available placeholder rather than throwing.
				if (MuleServerTypeDestination.DestinationStatus.OK.equals(destination.getStatus())) {
					return renderServiceStatus(destination);
				}
				
				return serviceNotAvailable();
			}
		};
	}

	/**
	 * Returns a Widget with Service Status information for a given Server. 
	 * @param server
	 * @return Widget with Service Status Information
	 */
	public Widget getAsWidget(final Server server) {
		// First, discover what the status is
		if (ServerUIUtil.serverStatusOk(server)) {
			
			// Only OK servers are rendered as a clickable count. The others get the plain
			// placeholder.
			HtmlContainer wc = renderServiceStatus(server);

			// The container gets no DOM click events unless they are sunk, so without this the
			// listener below would never fire.
			wc.sinkEvents(Events.OnClick.getEventCode());
			
			wc.addListener(Events.OnClick, new Listener<BaseEvent>() {
				@Override
				public void handleEvent(BaseEvent event) {
					// Navigation goes through the history token, so server id 42 opens
					// "services/42" and Back works.
					History.newItem("services/" + server.getId());
				}
			});
			
			return wc;
		}
		
		return serviceNotAvailable();
	}

	private HtmlContainer serviceNotAvailable() {
		// This server is not OK so there is no service information
		String link = " - / - / - ";
		HtmlContainer html = new HtmlContainer(link);
		ToolTipConfig toolTip = new ToolTipConfig("Service Status:", "Services not available");
		html.setToolTip(toolTip);
		
		return html;
	}

	private HtmlContainer renderServiceStatus(MuleServerTypeDestination destination) {
		long runningSvcs = destination.getRunningServices();
		long pausedSvcs = destination.getPausedServices();
		long stoppedSvcs = destination.getStoppedServices();

		return renderServiceStatus(runningSvcs, pausedSvcs, stoppedSvcs);
	}
	
	/**
	 * The int counts widen to long so both sources share one renderer.
	 */
	private HtmlContainer renderServiceStatus(Server server) {
		int runningSvcs = server.getRunningServices();
		int pausedSvcs = server.getPausedServices();
		int stoppedSvcs = server.getStoppedServices();

		return renderServiceStatus(runningSvcs, pausedSvcs, stoppedSvcs);
	}
	
	/**
	 * The -1 check must come first. A zero count for all three also covers a server with genuinely
	 * no services, which shows as not available. Counts 3, 1, 0 give the link "3 / 1 / 0" and the
	 * tooltip "3 services running / 1 services paused / 0 services stopped".
	 */
	private HtmlContainer renderServiceStatus(long runningSvcs, long pausedSvcs,
			long stoppedSvcs) {
		// It this is -1, then simply return Refreshing
		if (runningSvcs == -1)
			return new HtmlContainer("Refreshing...");
		
		// If not initialized yet, just return not available
		if (runningSvcs == 0 && pausedSvcs == 0 && stoppedSvcs == 0) {
			return serviceNotAvailable();
		}

		String link = WidgetHelper.createFauxLink(runningSvcs + " / "
				+ pausedSvcs + " / " + stoppedSvcs);
		String tooltipStatus = runningSvcs + " services running / "
				+ pausedSvcs + " services paused / " + stoppedSvcs
				+ " services stopped";
		HtmlContainer html = new HtmlContainer(link);
		ToolTipConfig toolTip = new ToolTipConfig("Service Status:", tooltipStatus);
		html.setToolTip(toolTip); 
		return html;
	}
	
}
