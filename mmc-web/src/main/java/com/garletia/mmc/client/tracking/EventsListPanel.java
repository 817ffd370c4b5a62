/*
 * Shows an in-memory list of tracking events as a paged, filterable grid. The constructor wraps
 * the list in a PagingModelMemoryProxy and reads it into BeanModel pages through a
 * BasePagingLoader. It binds both the paging toolbar and the ListStore to that loader, so the
 * first load of offset 0 and pageSize rows fills the grid. The duration and result renderers call
 * Events helpers on the full list rather than the store, so pairs spanning pages are still found.
 * Clicking a cell opens a dialog listing the clicked event's sanitized properties.
 */
package com.garletia.mmc.client.tracking;

import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataProxy;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.PagingModelMemoryProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.garletia.mmc.Event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.field.CompositeSearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.Showable;
import org.mule.galaxy.web.client.ui.util.StringUtil;

public class EventsListPanel extends LayoutContainer implements Showable
{

    /**
     * Supplies the localized column labels and messages through getConstants().
     */
    private final TrackingModule module;
    private final ListStore<BeanModel> store;
    private final DataProxy proxy;
    private final PagingLoader<PagingLoadResult<BeanModel>> loader;
    private final PagingToolBar toolBar;

    public static final int DEFAULT_PAGE_SIZE = 50;
    /**
     * Rows per page for both the toolbar and the initial load; nothing here changes it after
     * construction.
     */
    private int pageSize = DEFAULT_PAGE_SIZE;

    /**
     * The full event list, which renderers search for pairs, while the store holds only the loaded
     * page.
     */
    private List<Event> events;

    /**
     * Constructs the event list using the information available on the events.
     * 
     * @param module the tracking module to link to specific methods.
     * @param events the events shown on the table.
     */
    public EventsListPanel(final TrackingModule module, final List<Event> events)
    {
        this.module = module;
        this.events = events;

        // The proxy serves pages of the given list, and the reader turns them into BeanModel rows,
        // with the loader connecting the two.
        this.proxy = new PagingModelMemoryProxy(events);
        BeanModelReader reader = new EventListToBeanModelPagingReader();
        this.loader = new BasePagingLoader<PagingLoadResult<BeanModel>>(proxy, reader);
        // Grid sort requests go back through the loader rather than only reordering the rows
        // already in the store.
        this.loader.setRemoteSort(true);
        this.toolBar = new PagingToolBar(pageSize);
        // Binding lets the toolbar's page buttons drive later loads through the same loader that
        // fills the store.
        this.toolBar.bind(loader);
        this.store = new ListStore<BeanModel>(loader);

        setId("EVENT_TRACKING_TABLE_EVENTS_PANEL_ID");
        Grid<BeanModel> grid = createEventsTable();
        ToolBar bar = new ToolBar();
        StoreFilterField<BeanModel> filter = createFilter();
        // The filter works on the store, which holds only the loaded page, so it narrows the
        // current page rather than the whole list.
        filter.bind(grid.getStore());
        bar.add(filter);

        // Loads the first page: offset 0 and up to pageSize rows, which is rows 0 to 49 with the
        // default of 50.
        loader.load(0, pageSize);

        add(toolBar);
        add(bar);
        add(grid);
    }

    /**
     * Nothing to do on show or hide, because all content is built and loaded in the constructor.
     */
    @Override
    public void showPage(final List<String> tokens)
    {
    }

    @Override
    public void hidePage()
    {
    }

    /**
     * @return an Grid cell renderer based on a property.
     */
    protected final GridCellRenderer<BeanModel> createPropertyBasedRenderer()
    {
        return new GridCellRenderer<BeanModel>()
        {
            public Object render(final BeanModel model, final String property, final ColumnData config,
                                 final int rowIndex, final int colIndex, final ListStore<BeanModel> store,
                                 final Grid<BeanModel> grid)
            {
                // The column id doubles as the property key, so the EXCEPTION_DETAILS column shows
                // the value stored under EXCEPTION_DETAILS. A missing key leaves the cell empty,
                // and any value is sanitized because the cell is rendered as HTML.
                final Event event = model.getBean();
                final String value = event.getProperties().get(property);
                return value == null ? null : SimpleHtmlSanitizer.getInstance().sanitize(value).asString();
            }
        };
    }

    /**
     * @return Criteria to search under an event matching a property value
     */
    protected final CompositeSearchStoreFilterField.Criteria<Map<String, String>> createPropertyCriteria(final String name,
                                                                                                   final String displayName)
    {
        return new CompositeSearchStoreFilterField.Criteria<Map<String, String>>("properties", displayName)
        {
            @Override
            protected String convertValue(final Map<String, String> value)
            {
                // Reduces the whole properties map to the single value under name, so only that
                // property is matched.
                return value.get(name);
            }
        };
    }

    /**
     * @return the Filter field to find which events contains specific values.
     */
    protected final StoreFilterField<BeanModel> createFilter()
    {
        // Each plain criterion matches the bean field of the same name.
        CompositeSearchStoreFilterField.Criteria<String> name = new CompositeSearchStoreFilterField.Criteria<String>(
                        "name");
        CompositeSearchStoreFilterField.Criteria<String> type = new CompositeSearchStoreFilterField.Criteria<String>(
                        "type");
        CompositeSearchStoreFilterField.Criteria<String> messageId = new CompositeSearchStoreFilterField.Criteria<String>(
                        "messageId");
        CompositeSearchStoreFilterField.Criteria<String> serverName = new CompositeSearchStoreFilterField.Criteria<String>(
                        "serverName");
        CompositeSearchStoreFilterField.Criteria<String> flowName = new CompositeSearchStoreFilterField.Criteria<String>(
                        "flowName");
        CompositeSearchStoreFilterField.Criteria<Map<String, String>> metaData = new CompositeSearchStoreFilterField.Criteria<Map<String, String>>(
                        "properties", "metaData")
        {
            @Override
            protected String convertValue(final Map<String, String> value)
            {
                // Flattens every property into one string of keys and values with no separator.
                // For example, {A=1, B=2} gives A1B2 in the map's iteration order, so a search
                // term can hit any key or value.
                StringBuilder meta = new StringBuilder();
                for (Map.Entry<String, String> property : value.entrySet())
                {
                    meta.append(property.getKey()).append(property.getValue());
                }

                return meta.toString();
            }
        };

        // These search single properties by the same keys that the hidden correlation and
        // exception columns display.
        CompositeSearchStoreFilterField.Criteria<Map<String, String>> exceptionDetails = createPropertyCriteria(
                        "EXCEPTION_DETAILS", "exceptionDetails");

        CompositeSearchStoreFilterField.Criteria<Map<String, String>> correlationId = createPropertyCriteria(
                        "MESSAGE_CORRELATION_ID", "correlationId");

        // All eight criteria are combined into one search field.
        return new CompositeSearchStoreFilterField<BeanModel>(name, type, messageId, serverName, flowName, metaData,
                        exceptionDetails, correlationId);
    }

    protected final Grid<BeanModel> createEventsTable()
    {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        ColumnConfig name = new ColumnConfig("name", module.getConstants().event(), 200);
        name.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(final BeanModel model, final String property, final ColumnData config,
                                 final int rowIndex, final int colIndex, final ListStore<BeanModel> store,
                                 final Grid<BeanModel> grid)
            {
                final Event event = model.getBean();
                // Stripping the pair marker makes the begin and end of a pair show the same name.
                return Events.stripPairSuffix(event.getName());
            }
        });
        configs.add(name);

        ColumnConfig flowName = new ColumnConfig("flowName", module.getConstants().flowName(), 150);
        configs.add(flowName);

        ColumnConfig duration = new ColumnConfig("duration", module.getConstants().duration(), 60);
        duration.setRenderer(new GridCellRenderer<BeanModel>()
        {
            @Override
            public Object render(final BeanModel model, final String property, final ColumnData config,
                                 final int rowIndex, final int colIndex, final ListStore<BeanModel> store,
                                 final Grid<BeanModel> grid)
            {
                final Event event = model.getBean();
                // The duration is the matching event's timestamp minus this event's. For example,
                // a begin at 1000 ms whose end is at 1300 ms gives 300, which CommonUIUtil
                // formats; an event with no match shows nothing.
                final Event matching = Events.findMatchingPair(EventsListPanel.this.events, event);
                if (matching == null)
                {
                    return null;
                }
                else
                {
                    return CommonUIUtil.processingTimeMillisToString(matching.getTimestamp().getTime()
                                    - event.getTimestamp().getTime());
                }
            }
        });
        configs.add(duration);

        ColumnConfig type = new ColumnConfig("type", module.getConstants().type(), 60);
        type.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(final BeanModel model, final String property, final ColumnData config,
                                 final int rowIndex, final int colIndex, final ListStore<BeanModel> store,
                                 final Grid<BeanModel> grid)
            {
                final Event event = model.getBean();
                // Only the CUSTOM type is singled out; every other type displays as Default.
                return Events.isCustom(event) ? "Custom" : "Default";
            }
        });
        configs.add(type);

        ColumnConfig messageId = new ColumnConfig("messageId", module.getConstants().messageId(), 250);
        messageId.setHidden(true);
        configs.add(messageId);

        ColumnConfig serverName = new ColumnConfig("serverName", module.getConstants().server(), 220);
        configs.add(serverName);

        ColumnConfig serverId = new ColumnConfig("serverId", module.getConstants().serverId(), 250);
        serverId.setHidden(true);
        configs.add(serverId);

        // The column id is a property key rather than a bean field, so the shared property
        // renderer supplies its value.
        ColumnConfig correlationId = new ColumnConfig("MESSAGE_CORRELATION_ID",
                        module.getConstants().correlationId(), 200);
        correlationId.setRenderer(createPropertyBasedRenderer());
        correlationId.setHidden(true);
        configs.add(correlationId);

        ColumnConfig result = new ColumnConfig("result", module.getConstants().result(), 400);
        result.setRenderer(new GridCellRenderer<BeanModel>()
        {
            public Object render(final BeanModel model, final String property, final ColumnData config,
                                 final int rowIndex, final int colIndex, final ListStore<BeanModel> store,
                                 final Grid<BeanModel> grid)
            {
                final Event event = model.getBean();
                // The status comes from the full events list: a LONELY event shows Failed and a
                // PAIRED event shows Completed.
                final EventsTreePanel.Type resultType = Events.getType(events, event);

                String display;
                switch (resultType)
                {
                    case LONELY:
                        display = "Failed";
                        break;
                    case PAIRED:
                        display = "Completed";
                        break;
                    // STANDALONE events have no status, so the cell lists their properties
                    // instead, one per line, and returns before the coloured span is built.
                    default:
                        final StringBuilder text = new StringBuilder();
                        for (Iterator<Map.Entry<String, String>> i = event.getProperties().entrySet().iterator(); i.hasNext();)
                        {
                            final Map.Entry<String, String> entry = i.next();
                            String key = entry.getKey();
                            // Keys in constant form are converted with
                            // StringUtil.constantToRegular before display.
                            if (StringUtil.isConstant(key))
                            {
                                key = StringUtil.constantToRegular(key);
                            }
                            // Each value passes through StringUtil.strip with a limit of 40 before
                            // it is shown.
                            String value = StringUtil.strip(entry.getValue(), 40);
                            // the cell is rendered as HTML, so property values are sanitized first
                            if (value != null)
                            {
                                value = SimpleHtmlSanitizer.getInstance().sanitize(value).asString();
                            }
                            text.append(key + ": " + value).append("<br />");
                        }
                        return text.toString();
                }
                // Only Failed and Completed reach this point; Completed is coloured green and
                // Failed red.
                return "<span style='font-weight: bold;color:" + ("Completed".equals(display) ? "green" : "red")
                                + "'>" + display + "</span>";

            }

        });
        configs.add(result);

        ColumnConfig startTimestamp = new ColumnConfig("timestamp",
                        module.getConstants().dateTimeStarted(), 200);

        // The pattern gives weekday, month, day, time to the millisecond, time zone and year.
        startTimestamp.setDateTimeFormat(DateTimeFormat.getFormat("EEE MMM dd HH:mm:ss.SSS z y"));
        configs.add(startTimestamp);

        ColumnConfig exceptionDetails = new ColumnConfig("EXCEPTION_DETAILS",
                        module.getConstants().exceptionDetails(), 250);
        exceptionDetails.setRenderer(createPropertyBasedRenderer());
        exceptionDetails.setHidden(true);
        configs.add(exceptionDetails);

        ColumnModel cm = new ColumnModel(configs);

        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, cm);
        grid.setId("EVENT_TRACKING_TABLE_EVENTS_GRID_ID");
        // The result column takes up spare width, up to 600 pixels.
        grid.setAutoExpandColumn("result");
        grid.setAutoExpandMax(600);

        grid.addListener(com.extjs.gxt.ui.client.event.Events.CellClick, new Listener<BaseEvent>()
        {
            public void handleEvent(final BaseEvent baseEvent)
            {
                final GridEvent<?> event = (GridEvent<?>) baseEvent;
                // The row index is relative to the store, which holds only the current page, so
                // the bean is looked up there and not in events.
                final BeanModel model = EventsListPanel.this.store.getAt(event.getRowIndex());
                final Event beanEvent = model.getBean();
                // An event with no properties gets an alert instead of a dialog.
                if (beanEvent.getProperties().isEmpty())
                {
                    Window.alert(EventsListPanel.this.module.getConstants().noEventProperties());
                }
                else
                {
                    StringBuilder message = new StringBuilder();
                    for (Map.Entry<String, String> entry : beanEvent.getProperties().entrySet())
                    {
                        // Each value is sanitized before it goes into the HTML, and its newlines
                        // then become line breaks.
                        final String properyContents = SimpleHtmlSanitizer.getInstance()
                                        .sanitize(entry.getValue()).asString();
                        final String properties = properyContents.replaceAll("\n", "<br />");
                        message.append("  " + entry.getKey() + ": " + properties + " <br />");
                    }

                    // A new dialog is built on every click and is closed by its own Close button.
                    final DialogBox dialogBox = new DialogBox();
                    dialogBox.setText("Meta Data");

                    final VerticalPanel dialogContents = new VerticalPanel();
                    dialogContents.setSpacing(4);
                    dialogBox.setWidget(dialogContents);

                    String prop = message.toString();
                    final HTML details = new HTML(prop);

                    // Markup longer than 100 characters goes into an 800 by 400 pixel scroll
                    // panel; shorter text is added directly.
                    if (prop.length() > 100)
                    {
                        final ScrollPanel scrollPanel = new ScrollPanel(details);
                        scrollPanel.setSize("800px", "400px");
                        dialogContents.add(scrollPanel);
                    }
                    else
                    {
                        dialogContents.add(details);
                    }

                    dialogContents.setCellHorizontalAlignment(details, HasHorizontalAlignment.ALIGN_LEFT);

                    final Button closeButton = new Button("Close", new ClickHandler()
                    {
                        @Override
                        public void onClick(final ClickEvent clickEvent)
                        {
                            dialogBox.hide();
                        }
                    });

                    dialogContents.add(closeButton);
                    // Keeps the Close button on the trailing side: left for right-to-left locales
                    // and right otherwise.
                    if (LocaleInfo.getCurrentLocale().isRTL())
                    {
                        dialogContents.setCellHorizontalAlignment(closeButton,
                                        HasHorizontalAlignment.ALIGN_LEFT);
                    }
                    else
                    {
                        dialogContents.setCellHorizontalAlignment(closeButton,
                                        HasHorizontalAlignment.ALIGN_RIGHT);
                    }
                    dialogBox.center();
                    dialogBox.show();
                }
            }
        });

        return grid;
    }
}
