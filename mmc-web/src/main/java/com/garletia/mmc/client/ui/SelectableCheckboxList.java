/*
 * Wraps a caller's ListStore in a checkbox list view with a toolbar holding select-all and
 * deselect-all buttons, and can assemble both into a framed, scrolling panel. The constructor
 * builds the view and toolbar at once, so the getters and createCartouche can be used straight
 * after construction. These paths all end by calling the same CheckboxListListener: the two
 * buttons, clicks, selection model changes, store events and change events. The listener reference
 * is held both here and inside the inner view. The view notifies through its own copy, while the
 * handlers registered in build read this class's field. Store events also enable or disable the
 * two buttons according to whether the store holds any items.
 */
package com.garletia.mmc.client.ui;

import com.extjs.gxt.ui.client.GXT;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.core.XTemplate;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.ListViewEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.StoreEvent;
import com.extjs.gxt.ui.client.store.StoreListener;
import com.extjs.gxt.ui.client.widget.CheckBoxListView;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.ListViewSelectionModel;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Widget;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;

/**
 * A convenience class for creating list that allow items to be checked, and
 * manage their underlying state and associated widgets.
 * 
 * @param <M> the model type of the list items
 */
public class SelectableCheckboxList<M extends ModelData> {

	/**
	 * GWT.create gives the localized implementation that supplies the select-all and deselect-all
	 * button captions.
	 */
	private static final ServerConstants serverConstants = 
		(ServerConstants) GWT.create(ServerConstants.class);
	
	// Fixed width of the scrollable list container.
	private static final int LIST_WIDTH = 200;
	
    /**
     * Renders each item as a checkbox cell next to the model's display property. It adds bulk
     * check and uncheck operations that notify the listener once the whole store has been
     * processed.
     */
    private static class CheckedAwareCheckBoxListView<M extends ModelData>
            extends CheckBoxListView<M> {
    	
    	/**
    	 * May be null; every notification checks it before calling.
    	 */
    	private CheckboxListListener listener;

        @Override
        protected void onRender(Element target, int index) {
            // Internet Explorer outside strict (standards) mode gets a cellspacing of 0; every
            // other case gets 3.
            String spacing = GXT.isIE && !GXT.isStrict ? "0" : "3"; //$NON-NLS-1$ //$NON-NLS-2$
            // The template must be set before super.onRender, since the base rendering uses it.
            // The {property} placeholder is filled per model from getDisplayProperty.
            setTemplate(XTemplate
                    .create("<tpl for=\".\"><div class='x-view-item-overflow x-view-item-check'>" //$NON-NLS-1$
                            + "<table cellspacing='"
                            + spacing
                            + "' cellpadding=0><tr><td><input class=\"x-view-item-checkbox\" type=\"checkbox\" /></td><td><td>{" //$NON-NLS-1$
                            + getDisplayProperty()
                            + "}</td></tr></table></div></tpl>")); //$NON-NLS-1$
            super.onRender(target, index);
        }
        
        public CheckboxListListener getListener() {
			return listener;
		}
        
        public void setListener(CheckboxListListener listener) {
			this.listener = listener;
		}
        
        /**
         * Private, so only build creates the view; it starts with the outer list's listener at
         * that moment.
         */
        private CheckedAwareCheckBoxListView(CheckboxListListener listener) {
        	this.listener = listener;
        }
        
        /**
         * Checks every model in the bound store, then calls the listener once rather than per
         * item; an empty store still triggers one notification.
         */
        public void setAllChecked() {
            for (M bean : getStore().getModels()) {
            	setChecked(bean, true);
            }
            if (null != listener) {
            	listener.onCheckChanged();
            }
        }
        
        /**
         * Mirrors setAllChecked: unchecks every model and then notifies the listener once.
         */
        public void setAllUnchecked() {
            for (M bean : getStore().getModels()) {
            	setChecked(bean, false);
            }
            if (null != listener) {
            	listener.onCheckChanged();
            }
        }
    }
    
    /**
     * Supplied by the caller and bound to both the view and the selection model.
     */
    private ListStore<M> store;
    private CheckedAwareCheckBoxListView<M> listView;
    private ToolbarButtonBar selectionBar;
    /**
     * May be null; read at event time by the handlers registered in build, so replacing it takes
     * effect for later events.
     */
    private CheckboxListListener selectionListener;

    /**
     * Builds immediately, so listView and selectionBar are never null once the constructor
     * returns.
     */
    public SelectableCheckboxList(ListStore<M> store,
    		CheckboxListListener selectionListener) {
    	this.store = store;
    	this.selectionListener = selectionListener;
        build();
    }
    
    /**
     * Both references must change: the view's copy serves the bulk check buttons, and this field
     * serves click, selection, store and change events. Updating only one would leave some events
     * going to the old listener.
     */
    public void setCheckboxListListener(CheckboxListListener listener) {
    	this.selectionListener = listener;
    	listView.setListener(listener);
    }
    
    public CheckBoxListView<M> getListView() {
    	return listView;
    }
    
    public ToolbarButtonBar getSelectionBar() {
    	return selectionBar;
    }
    
    /**
     * True when at least one item is checked; this reads the view's checked items, not the
     * selection model's selection.
     */
    public boolean hasCheckedItems() {
    	boolean result = !listView.getChecked().isEmpty();
    	return result;
    }
    
    /**
     * Stacks, top to bottom, a bordered fieldset titled by heading around a fixed 200 by 200
     * scrolling box holding the list, then the select and deselect toolbar. The optional loading
     * indicator panel comes last. Each call places the same view and toolbar into new containers.
     */
    public LayoutContainer createCartouche(String heading, LayoutContainer
            loadingIndicatorPanel) {
        LayoutContainer result = new LayoutContainer();
        result.setAutoHeight(true);
        result.setAutoWidth(true);

        FieldSet listFrame = new FieldSet();
        // The heading is set as HTML, so markup in it is rendered rather than shown literally.
        listFrame.setHeadingHtml(heading);
        listFrame.setCollapsible(false);
        listFrame.setAutoHeight(true);
        listFrame.setAutoWidth(true);
        // The frame itself does not scroll; scrolling happens in the inner container set to AUTO
        // below.
        listFrame.setScrollMode(Style.Scroll.NONE);
        listFrame.setBorders(true);
        listFrame.setStyleAttribute("marginBottom", "1px");

        LayoutContainer listContainer = new LayoutContainer();

        listContainer.add(listView);
        listContainer.setAutoHeight(false);
        listContainer.setAutoWidth(false);
        listContainer.setWidth(LIST_WIDTH);
        // With both size values fixed, long lists scroll inside this box instead of growing the
        // frame.
        listContainer.setScrollMode(Style.Scroll.AUTO);
        listContainer.setHeight(200);

        listView.addStyleName("left-menu-view-overflow");

        // The casts select the add(Widget) overload for these containers.
        listFrame.add((Widget) listContainer);

        result.add((Widget) listFrame);
        result.setStyleAttribute("paddingBottom", "20px");
        result.add((Widget) selectionBar);
        // A null indicator is simply left out.
        if (loadingIndicatorPanel != null) {
            result.add((Widget) loadingIndicatorPanel);
        }
        return result;
    }

    /**
     * Order matters: the view is created with the current listener and bound to the store before
     * the selection model and the event listeners are attached.
     */
    private final void build() {
        listView = new CheckedAwareCheckBoxListView<M>(selectionListener);
        listView.setStore(store);

        ListViewSelectionModel<M> selectionModel = new ListViewSelectionModel<M>();
        // Binding to the same store keeps the selection model in step with items added to or
        // removed from the list.
        selectionModel.bind(store);

        selectionModel
                .addSelectionChangedListener(new SelectionChangedListener<M>() {

                    @Override
                    public void selectionChanged(SelectionChangedEvent<M> se) {
                        if (null != selectionListener) {
                            selectionListener.onCheckChanged();
                        }
                    }
                });

        listView.setSelectionModel(selectionModel);
        listView.setAutoWidth(true);
        
        selectionBar = new ToolbarButtonBar();
        
        final ToolbarButton selectAllButton = 
        	new ToolbarButton(serverConstants.selectAll());
        // Both buttons start disabled; only the store listener below enables them. If the store
        // already holds items, the buttons stay disabled until the store fires its next event.
        selectAllButton.setEnabled(false);
        selectAllButton.addSelectionListener(
        		new SelectionListener<ToolbarButtonEvent>() {
			@Override
			public void componentSelected(ToolbarButtonEvent event) {
				// Delegates to the view, which notifies through its own listener reference.
				listView.setAllChecked();
			}
        });
        selectionBar.add(selectAllButton);
        
        final ToolbarButton deselectAllButton = 
        	new ToolbarButton(serverConstants.deselectAll());
        deselectAllButton.setEnabled(false);
        deselectAllButton.addSelectionListener(
        		new SelectionListener<ToolbarButtonEvent>() {
			@Override
			public void componentSelected(ToolbarButtonEvent event) {
				listView.setAllUnchecked();
			}
        });
        selectionBar.add(deselectAllButton);

        // Clicks on items can toggle checkboxes, so each click notifies the listener.
        listView.addListener(Events.OnClick, new Listener<ListViewEvent<BeanModel>>() {
        	@Override
        	public void handleEvent(ListViewEvent<BeanModel> e) {
        		if (null != selectionListener) {
        			selectionListener.onCheckChanged();
        		}
        	}
        	
        });

        // Any store event, such as adding, removing or clearing items, notifies the listener and
        // recomputes the buttons' state. For example, clearing the store disables both buttons,
        // and adding one item enables them. super.handleEvent first dispatches to StoreListener's
        // typed handlers.
        listView.getStore().addStoreListener(new StoreListener<M>() {
        	@Override
        	public void handleEvent(StoreEvent<M> event) {
        		super.handleEvent(event);
        		if (null != selectionListener) {
        			selectionListener.onCheckChanged();
        		}
        		boolean empty = listView.getStore().getModels().isEmpty();
        		selectAllButton.setEnabled(!empty);
        		deselectAllButton.setEnabled(!empty);
        	}
        });
        
        // Also recomputes the button state, but only when a listener is set; with a null listener
        // the buttons are left as they are on this event.
        listView.addListener(Events.OnChange, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent be) {
            	if (null != selectionListener) {
            		selectionListener.onCheckChanged();
            		boolean empty = listView.getStore().getModels().isEmpty();
            		selectAllButton.setEnabled(!empty);
            		deselectAllButton.setEnabled(!empty);
            	}
            }
        });
    }
}
