/*
 * Shows the audit trail of one message as a row of three panels: a grid of message-processor
 * steps, the before and after payloads of the selected step, and a tree that compares the step's
 * message properties before and after. showMessageHolder fills messagesPairStore with the pairs
 * that are not internal. Selecting a grid row clears the detail panels and rebuilds them through
 * showAuditMessagePair, and the first row is selected once the grid view is ready. doShowPage must
 * run before any selection, because it creates allPanel and, through init, the widgets that the
 * detail methods use. Maximize icons hand an enlarged payload or property tree to the owning
 * AuditMessagePanel, which swaps it in and restores the normal view on close.
 */
package com.garletia.mmc.client.audit;

import com.extjs.gxt.ui.client.GXT;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.core.El;
import com.extjs.gxt.ui.client.data.BaseTreeModel;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.ModelIconProvider;
import com.extjs.gxt.ui.client.data.TreeModel;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.TreeStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.Container;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Layout;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.HBoxLayout;
import com.extjs.gxt.ui.client.widget.layout.HBoxLayoutData;
import com.extjs.gxt.ui.client.widget.treegrid.TreeGrid;
import com.extjs.gxt.ui.client.widget.treegrid.TreeGridCellRenderer;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Image;
import com.garletia.mmc.AuditMessage;
import com.garletia.mmc.AuditMessageHolder;
import com.garletia.mmc.AuditMessagePair;
import com.garletia.mmc.client.ui.FlowConstants;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractShowableContainer;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;

public class AuditMessagePairPanel extends AbstractShowableContainer  {

    /**
     * GWT deferred binding supplies the FlowConstants implementation, whose methods give the
     * headings and column titles used below.
     */
    private FlowConstants flowMessages = GWT.create(FlowConstants.class);

    private ContentPanel beforePayloadPanel;
    private ContentPanel afterPayloadPanel;
    private ContentPanel messageContainer;
    private ContentPanel propertiesPanel;
    /**
     * Backs both the embedded property tree and any maximized copy made by createPropertiesTree,
     * so both show the same rows; its top-level items are the three scope nodes built in
     * showAuditMessagePair.
     */
    private TreeStore<ModelData> propertiesStore = new TreeStore<ModelData>();

    /**
     * Pair last passed to showAuditMessagePair; the payload maximize handlers read it at click
     * time, and reset does not clear it.
     */
    private AuditMessagePair selectedMessage;
    /**
     * Grid rows, one BeanModel wrapping each non-internal AuditMessagePair; only reset empties it,
     * so showMessageHolder appends to whatever is there.
     */
    private final ListStore<BeanModel> messagesPairStore = new ListStore<BeanModel>();
    private static final BeanModelFactory MESSAGE_PAIR_BEAN_FACTORY = BeanModelLookup.get()
                    .getFactory(AuditMessagePair.class);

    private LayoutContainer allPanel;

    /**
     * Owner that hosts maximized panels through setDetails and restoreDetails.
     */
    private final AuditMessagePanel auditMessagePanel;

    public AuditMessagePairPanel(AuditMessagePanel auditMessagePanel) {
        this.auditMessagePanel = auditMessagePanel;
    }

    /**
     * Builds the three-part row inside allPanel, so it relies on doShowPage having created
     * allPanel first; each call creates new widgets and reassigns the panel fields.
     */
    public void init() {
        ContentPanel messageProcessorPanel = new ContentPanel();
        messageProcessorPanel.setHeadingHtml(flowMessages.messageFlow());
        messageProcessorPanel.setBodyBorder(false);
        messageProcessorPanel.setLayout(new FitLayout());

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(new ColumnConfig("name", flowMessages.messageProcessor(), 250));
        ColumnConfig ptColumn = new ColumnConfig("processingTime", flowMessages.pt(), 80);
        // The processing-time column starts hidden, and the step name column takes the remaining
        // width through setAutoExpandColumn.
        ptColumn.setHidden(true);
        configs.add(ptColumn);


        final BasicGrid<BeanModel> messageProcessorGrid = new BasicGrid<BeanModel>(messagesPairStore, new ColumnModel(configs));

        messageProcessorGrid.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        messageProcessorGrid.getSelectionModel().addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            @Override
            public void selectionChanged(SelectionChangedEvent<BeanModel> selectionChangedEvent) {
                // The panels are cleared before anything else, so a selection that ends empty
                // (model null) leaves them blank, and showAuditMessagePair, which only appends,
                // never stacks a second payload or tree under the first.
                resetAuditMessagePair();
                final BeanModel model = selectionChangedEvent.getSelectedItem();
                if (model != null) {
                    final AuditMessagePair auditMessagePair = model.getBean();
                    onSelectedAuditMessagePair(auditMessagePair);
                }
            }
        });

        messageProcessorGrid.setAutoExpandColumn("name");
        // Selects the first step once the grid is rendered, if rows are already loaded, so the
        // detail panels fill without a click; select(0, false) replaces any existing selection.
        messageProcessorGrid.addListener(Events.ViewReady, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
                if (messagesPairStore.getCount() > 0) {
                    messageProcessorGrid.getSelectionModel().select(0, false);
                }
            }
        });


        // Wrapping the grid in a container with AUTOY scrolling gives a vertical scrollbar when
        // there are more steps than fit.
        LayoutContainer scrollGrid = new LayoutContainer();
        scrollGrid.add(messageProcessorGrid);
        scrollGrid.setScrollMode(Style.Scroll.AUTOY);

        messageProcessorPanel.add(scrollGrid);

        // The two payload maximize handlers differ only in the flag: true reads the pair's before
        // message, false its after message.
        beforePayloadPanel = getMessageContentPanel(flowMessages.beforePayload(), getPayloadMaximizeHandler(flowMessages.beforePayload(), true));
        beforePayloadPanel.setBodyStyleName("padded-cardPanel");
        beforePayloadPanel.setLayout(new FitLayout());
        afterPayloadPanel = getMessageContentPanel(flowMessages.afterPayload(), getPayloadMaximizeHandler(flowMessages.afterPayload(), false));
        afterPayloadPanel.setBodyStyleName("padded-cardPanel");
        afterPayloadPanel.setLayout(new FitLayout());
        propertiesPanel = getMessageContentPanel(flowMessages.messageProperties(), getPropertiesMaximizeHandler(flowMessages.messageProperties()));
        propertiesPanel.setLayout(new FitLayout());

        // The before and after payload panels share one container laid out with a SplitLayout.
        Layout messageLayout = new SplitLayout();
        messageContainer = new ContentPanel();
        messageContainer.setHeaderVisible(false);
        messageContainer.setBorders(false);
        messageContainer.setLayout(messageLayout);

        messageContainer.add(beforePayloadPanel);
        messageContainer.add(afterPayloadPanel);

        HBoxLayout layout = new HBoxLayout() {
            @Override
            protected void onLayout(Container<?> container, El target) {
                super.onLayout(container, target);
                // keep the before/after payload panels sized with the surrounding layout
                messageContainer.layout(true);
            }
        };
        layout.setHBoxLayoutAlign(HBoxLayout.HBoxLayoutAlign.STRETCH);
        // The flex weights split the row 1:1:2, so the step grid and the payload container each
        // get a quarter and the properties tree half; across 812 pixels, minus 12 pixels of side
        // margins, that is about 200, 200 and 400.
        HBoxLayoutData mpFlex = new HBoxLayoutData(new Margins(0, 2, 0, 2));
        mpFlex.setFlex(1);
        HBoxLayoutData beforeAfterFlex = new HBoxLayoutData(new Margins(0, 2, 0, 2));
        beforeAfterFlex.setFlex(2);

        allPanel.setLayout(layout);

        allPanel.add(messageProcessorPanel, mpFlex);
        allPanel.add(messageContainer, mpFlex);
        allPanel.add(propertiesPanel, beforeAfterFlex);
    }

    /**
     * Hook run for each non-null selection; by default it calls showAuditMessagePair, and
     * subclasses can override it to change what a selected pair displays.
     */
    protected void onSelectedAuditMessagePair(AuditMessagePair auditMessagePair) {
        showAuditMessagePair(auditMessagePair);
    }

    @Override
    public void doShowPage() {
        // Rebuilds the whole widget tree each time the page is shown: reset empties the shared
        // store and the old panels before removeAll drops them, and a new allPanel is created
        // before init, which needs it.
        reset();

        removeAll();
        setLayout(new FitLayout());
        setId("auditMessagePairPanel");

        allPanel = new LayoutContainer();
        allPanel.setId("allPanel");
        allPanel.setMonitorWindowResize(true);
        add(allPanel);

        init();
        layout();
    }

    /**
     * Returns a new TreeGrid over the shared propertiesStore, with the name column rendered as the
     * tree column plus before and after value columns; it is called once per showAuditMessagePair
     * and once per properties maximize.
     */
    protected TreeGrid<ModelData> createPropertiesTree() {
        ArrayList<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        ColumnConfig name = new ColumnConfig("name", flowMessages.name(), 200);
        name.setRenderer(new TreeGridCellRenderer());
        columns.add(name);
        columns.add(new ColumnConfig("before", flowMessages.before(), 140));
        columns.add(new ColumnConfig("after", flowMessages.after(), 140));
        ColumnModel treeCm = new ColumnModel(columns);

        final TreeGrid<ModelData> tree = new TreeGrid<ModelData>(propertiesStore, treeCm);
        tree.setIconProvider(new ModelIconProvider<ModelData>() {
            public AbstractImagePrototype getIcon(ModelData model) {
                TreeModel tm = (TreeModel) model;
                // Folder icons go only to scope nodes: a scope node's parent is the hidden root
                // built in showAuditMessagePair, whose own parent is null, while a property row's
                // parent is a scope node, whose parent is that root, so rows get no icon.
                if (tm.getParent().getParent() == null) {
                    if (tree.isExpanded(model)) {
                        return GXT.IMAGES.tree_folder();
                    } else {
                        return GXT.IMAGES.tree_folder_closed();
                    }
                }

                return null;

            }
        });
        tree.setBorders(true);
        tree.setAutoExpandColumn("after");
        tree.setTrackMouseOver(false);

        return tree;
    }

    private AuditMessagePair getSelectedMessage() {
        return selectedMessage;
    }

    /**
     * Builds a handler that on click reads the current selectedMessage and shows its before
     * payload (in true) or after payload (in false) in a full-size text area; with no selection or
     * a missing side, the text area is empty.
     */
    private ClickHandler getPayloadMaximizeHandler(final String heading, final boolean in) {
        ClickHandler handler = new ClickHandler() {
            public void onClick(ClickEvent click) {

                final AuditMessagePair model = getSelectedMessage();
                final AuditMessage message = model == null ? null : (in ? model.getBefore() : model.getAfter());
                String summary = message == null ? null : message.getPayload();
                TextArea ta = new TextArea();
                ta.setInputStyleAttribute("background", "#fff");
                ta.setInputStyleAttribute("border", "0");
                ta.setValue(summary);
                ta.setWidth("100%");
                ta.setHeight("100%");
                showMaximized(heading, ta);
            }
        };

        return handler;
    }


    /**
     * On click it makes a fresh tree on the shared store, expands each child of the first
     * top-level item if the store has any, and shows the tree maximized.
     */
    private ClickHandler getPropertiesMaximizeHandler(final String heading) {
        ClickHandler handler = new ClickHandler() {
            public void onClick(ClickEvent click) {
                TreeGrid<ModelData> tree = createPropertiesTree();
                if (propertiesStore.getChildCount() > 0) {
                    TreeModel root = (TreeModel) propertiesStore.getChild(0);
                    for (ModelData d : root.getChildren()) {
                        tree.setExpanded(d, true);
                    }
                }

                showMaximized(heading, tree);
            }
        };

        return handler;
    }


    /**
     * Wraps the component in a FullContentPanel with a close icon that calls
     * auditMessagePanel.restoreDetails, then passes it to setDetails, which makes it the visible
     * card; a LayoutContainer component is laid out again once it is attached.
     */
    protected ContentPanel showMaximized(String heading, Component component) {
        ContentPanel cp = new FullContentPanel();
        cp.setHeadingHtml(heading);
        cp.setAutoHeight(false);
        cp.add(component);

        ClickHandler closeHandler = new ClickHandler() {
            public void onClick(ClickEvent sender) {
                auditMessagePanel.restoreDetails();
            }
        };
        Image img = new Image("images/delete_config.gif");
        img.addClickHandler(closeHandler);
        cp.getHeader().addTool(new WidgetComponent(img));
        auditMessagePanel.setDetails(cp);
        if (component instanceof LayoutContainer) {
            ((LayoutContainer) component).layout();
        }

        return cp;
    }


    /**
     * Returns a bordered panel whose header carries an icon that runs the given maximize handler.
     */
    private ContentPanel getMessageContentPanel(String heading, ClickHandler maximizeHandler) {
        ContentPanel payloadPanel = getMessageContentPanel(heading);
        payloadPanel.setBodyBorder(false);
        payloadPanel.setBorders(true);

        Image img = new Image("images/external.png");
        img.addClickHandler(maximizeHandler);
        payloadPanel.getHeader().addTool(new WidgetComponent(img));
        return payloadPanel;
    }

    private ContentPanel getMessageContentPanel(String heading) {
        ContentPanel payloadPanel = new ContentPanel();
        payloadPanel.setHeadingHtml(heading);
        return payloadPanel;
    }

    /**
     * Appends the holder's non-internal pairs in their original order and commits them. It does
     * not clear the store, so callers reset first, as AuditMessagePanel does when a new summary is
     * selected; if every pair is internal, the grid stays empty.
     */
    public void showMessageHolder(AuditMessageHolder messageHolder) {
        // filter out internal messages
        List<AuditMessagePair> filteredMessagePairs = new LinkedList<AuditMessagePair>();
        for (AuditMessagePair messagePair : messageHolder.getMessagesAsPairs()) {
            if (messagePair.isInternal()) {
                continue;
            }

            filteredMessagePairs.add(messagePair);
        }

        // The factory wraps each pair in a BeanModel, which the selection listener unwraps with
        // getBean.
        messagesPairStore.add(MESSAGE_PAIR_BEAN_FACTORY.createModel(filteredMessagePairs));
        messagesPairStore.commitChanges();
    }

    @Override
    public final void reset() {
        messagesPairStore.removeAll();
        messagesPairStore.commitChanges();
        resetAuditMessagePair();
        if (allPanel != null) allPanel.layout(true);
    }


    /**
     * Removes the payload text areas and the properties tree, skipping panels that are not yet
     * created.
     */
    protected final void resetAuditMessagePair() {
        if (beforePayloadPanel != null) beforePayloadPanel.removeAll();
        if (beforePayloadPanel != null) afterPayloadPanel.removeAll();
        if (propertiesPanel != null) propertiesPanel.removeAll();
    }

    /**
     * Remembers the pair, then rebuilds the property tree under a fresh hidden root with three
     * scope nodes, each holding one row per property name with its before and after values. It
     * also adds payload text areas for whichever sides exist, and because it appends to the
     * panels, they must be cleared first.
     */
    public void showAuditMessagePair(AuditMessagePair auditMessagePair) {
        selectedMessage = auditMessagePair;

        BaseTreeModel root = new BaseTreeModel();
        // Old rows are removed before the new tree is added, since every tree created from this
        // store shares them.
        propertiesStore.removeAll();
        final BaseTreeModel inbound = createNode(root, "Inbound Properties");
        final BaseTreeModel invocation = createNode(root, "Invocation Properties");
        final BaseTreeModel outbound = createNode(root, "Outbound Properties");


        // fill the properties tree
        AuditMessage before = auditMessagePair.getBefore();
        if (before != null) {
            setBeforePayload(before.getPayload());

            // Before values are merged first and after values are matched by name: for inbound
            // before {a=1} and after {a=2, b=3}, the scope holds row a with before 1 and after 2,
            // and row b with only after 3.
            addPropertyScope(inbound, "before", before.getInboundProperties());
            addPropertyScope(invocation, "before", before.getInvocationProperties());
            addPropertyScope(outbound, "before", before.getOutboundProperties());
        }

        AuditMessage after = auditMessagePair.getAfter();
        // A missing after message leaves its payload panel empty and the after column blank.
        if (after != null) {
            setAfterPayload(after.getPayload());
            
            addPropertyScope(inbound, "after", after.getInboundProperties());
            addPropertyScope(invocation, "after", after.getInvocationProperties());
            addPropertyScope(outbound, "after", after.getOutboundProperties());
        }

        propertiesPanel.add(createPropertiesTree());
        // Only the scope nodes are added at top level; the true flag also adds their property rows
        // as children.
        propertiesStore.add(root.getChildren(), true);
        propertiesStore.commitChanges();

        propertiesPanel.layout();
        // The container is laid out again so the new text areas fill their panels.
        messageContainer.layout(true);
    }

    private void setAfterPayload(String payload) {
        afterPayloadPanel.add(getTextArea(payload));
    }

    private void setBeforePayload(String payload) {
        beforePayloadPanel.add(getTextArea(payload));
    }

    /**
     * Uses the same white, borderless, full-size styling as the maximized payload view.
     */
    private TextArea getTextArea(String payload) {
        TextArea ta = new TextArea();
        ta.setInputStyleAttribute("background", "#fff");
        ta.setInputStyleAttribute("border", "0");
        ta.setValue(payload);
        ta.setWidth("100%");
        ta.setHeight("100%");
        return ta;
    }

    /**
     * Adds a child labelled under the name key, which the tree column displays.
     */
    protected final BaseTreeModel createNode(BaseTreeModel root, String label) {
        final BaseTreeModel model = new BaseTreeModel();
        model.set("name", label);
        root.add(model);
        return model;
    }

    /**
     * Merges one map into a scope node: a row with the same name gets the value under propertyType
     * ("before" or "after"), otherwise a new row is appended. If several rows share the name, the
     * last one found is updated, and entries are taken in the map's own iteration order.
     */
    protected final void addPropertyScope(BaseTreeModel root, String propertyType, Map<String, String> properties) {
        for (Map.Entry<String, String> e : properties.entrySet()) {
            String name = e.getKey();
            ModelData found = null;
            for (ModelData child : root.getChildren()) {
                if (name.equals(child.get("name"))) {
                    found = child;
                }
            }
            if (found != null) {
                found.set(propertyType, e.getValue());
            } else {
                ModelData data = new BaseTreeModel();
                data.set("name", name);
                data.set(propertyType, e.getValue());

                root.add(data);
            }
        }
    }

}
