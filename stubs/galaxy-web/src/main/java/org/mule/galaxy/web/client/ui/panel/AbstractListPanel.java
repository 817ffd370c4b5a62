/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.StoreEvent;
import com.extjs.gxt.ui.client.store.StoreListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.LabelToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.client.ui.store.ListStoreMerger;

/**
 * A page listing beans (of type T) in a grid, kept up to date while shown: every refresh period it fetches
 * the current page of beans (fetch(start, count)) and merges them into the grid's store with the merger.
 * Above the grid: the toolbar of buttons working on the selected rows, the search filter, and inline help;
 * below it, when a page size is given and the list is longer, buttons to the previous and next pages.
 * The page is built on its first showing, from the create* methods that subclasses fill in.
 */
public abstract class AbstractListPanel<T> extends AbstractShowableContainer {

    private final int refreshPeriodMillis;
    private final int pageSize;
    private final ErrorPanel errorPanel;
    private final Timer timer = new Timer() {
        public void run() {
            refresh();
        }
    };

    private ContentPanel contentPanel;
    private ExtendedListStore<BeanModel> store;
    private ListStoreMerger<T> merger;
    private Grid<BeanModel> grid;
    private GridAwareToolbarButtonBar toolbar;
    private ToolBar pagingBar;
    private LabelToolItem pagingLabel;
    private String heading;
    private boolean shown;
    private boolean fetching;
    private int offset;
    private int totalLength;

    /** A list without paging. */
    public AbstractListPanel(int refreshPeriodMillis, ErrorPanel errorPanel) {
        this(refreshPeriodMillis, -1, errorPanel);
    }

    public AbstractListPanel(int refreshPeriodMillis, int pageSize, ErrorPanel errorPanel) {
        this.refreshPeriodMillis = refreshPeriodMillis;
        this.pageSize = pageSize;
        this.errorPanel = errorPanel;
    }

    protected abstract ExtendedListStore<BeanModel> createStore();

    /** The merger of fetched beans into the store (null when a subclass fills the store itself). */
    @SuppressWarnings("rawtypes")
    protected abstract ListStoreMerger createStoreMerger(ExtendedListStore<BeanModel> store);

    protected abstract Grid<BeanModel> createGrid(ListStore<BeanModel> store);

    protected abstract StoreFilterField<BeanModel> createFilter();

    /** Fetches 'count' beans (all when count < 0) from 'start', in the order of the store's sort. */
    protected abstract void fetch(int start, int count, AsyncCallback<PagingLoadResult<T>> callback);

    /** The panel round the list; by default a full-width panel headed with the title. */
    protected ContentPanel createContentPanel() {
        return new FullContentPanel();
    }

    /** The buttons working on the grid's selected rows; none by default. */
    protected GridAwareToolbarButtonBar createToolbarButtonBar(Grid<BeanModel> grid) {
        return null;
    }

    /** Help shown above the list; none by default. */
    protected InlineHelpPanel createInlineHelpPanel() {
        return null;
    }

    public String getTitle() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
        if (contentPanel != null) {
            contentPanel.setHeadingHtml(heading);
        }
    }

    @SuppressWarnings("unchecked")
    private void build() {
        contentPanel = createContentPanel();
        String title = heading != null ? heading : getTitle();
        if (title != null) {
            contentPanel.setHeadingHtml(title);
        }

        merger = createStoreMerger(getStore());
        grid = createGrid(getStore());

        InlineHelpPanel help = createInlineHelpPanel();
        if (help != null) {
            contentPanel.add(help);
        }

        toolbar = createToolbarButtonBar(grid);
        if (toolbar != null) {
            addCheckBoxColumn();
        }
        ToolBar top = toolbar != null ? toolbar : new ToolbarButtonBar();
        StoreFilterField<BeanModel> filter = createFilter();
        if (filter != null) {
            filter.bind(getStore());
            top.add(new FillToolItem());
            top.add(filter);
        }
        if (toolbar != null || filter != null) {
            contentPanel.setTopComponent(top);
        }

        contentPanel.add(grid);

        if (pageSize > 0) {
            pagingBar = new ToolBar();
            Button previous = new Button("Previous", new SelectionListener<ButtonEvent>() {
                public void componentSelected(ButtonEvent ce) {
                    goToOffset(Math.max(offset - pageSize, 0));
                }
            });
            Button next = new Button("Next", new SelectionListener<ButtonEvent>() {
                public void componentSelected(ButtonEvent ce) {
                    if (offset + pageSize < totalLength) {
                        goToOffset(offset + pageSize);
                    }
                }
            });
            pagingLabel = new LabelToolItem();
            pagingBar.add(previous);
            pagingBar.add(next);
            pagingBar.add(new FillToolItem());
            pagingBar.add(pagingLabel);
            pagingBar.hide();
            contentPanel.setBottomComponent(pagingBar);
        }

        add(contentPanel);
    }

    /**
     * The rows the toolbar works on are picked in a check-box column, put before the subclass's columns (their
     * indices in the grid's events count it).
     */
    private void addCheckBoxColumn() {
        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> columns = new ArrayList<ColumnConfig>(grid.getColumnModel().getColumns());
        columns.add(0, selectionModel.getColumn());
        grid.reconfigure(getStore(), new ColumnModel(columns));
        grid.setSelectionModel(selectionModel);
        grid.addPlugin(selectionModel);
        selectionModel.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                toolbar.refreshSelection();
            }
        });
    }

    private void goToOffset(int newOffset) {
        offset = newOffset;
        getStore().removeAll();
        startLoadingIndicator();
        fetching = false;
        refresh();
    }

    @Override
    public void doShowPage() {
        if (contentPanel == null) {
            build();
        }
        shown = true;
        if (errorPanel != null) {
            errorPanel.clearErrorMessage();
        }
        startLoadingIndicator();
        refresh();
        if (refreshPeriodMillis > 0) {
            timer.scheduleRepeating(refreshPeriodMillis);
        }
        if (isRendered()) {
            layout(true);
        }
    }

    @Override
    public void hidePage() {
        shown = false;
        timer.cancel();
    }

    /** Fetches the current page and merges it into the store (skipped while a fetch is out). */
    protected void refresh() {
        if (fetching) {
            return;
        }
        fetching = true;
        fetch(offset, pageSize, new AsyncCallback<PagingLoadResult<T>>() {
            public void onSuccess(PagingLoadResult<T> result) {
                fetching = false;
                stopLoadingIndicator();
                if (result == null) {
                    return;
                }
                if (merger != null) {
                    merger.merge(result.getData());
                }
                totalLength = result.getTotalLength();
                updatePaging();
                if (toolbar != null) {
                    // the merger puts new models in the rows' places: the selection takes them
                    grid.getSelectionModel().refresh();
                    toolbar.refreshSelection();
                }
            }

            public void onFailure(Throwable caught) {
                fetching = false;
                stopLoadingIndicator();
                if (caught != null && caught.getMessage() != null) {
                    setErrorMessage(caught.getMessage());
                }
            }
        });
    }

    private void updatePaging() {
        if (pagingBar == null) {
            return;
        }
        if (totalLength > pageSize || offset > 0) {
            int last = Math.min(offset + pageSize, totalLength);
            pagingLabel.setHtml((offset + 1) + " - " + last + " of " + totalLength);
            pagingBar.show();
        } else {
            pagingBar.hide();
        }
    }

    /** Empties the list and goes back to its first page. */
    @Override
    public void reset() {
        offset = 0;
        totalLength = 0;
        getStore().removeAll();
    }

    protected void startLoadingIndicator() {
        if (grid != null && grid.isRendered() && getStore().getCount() == 0) {
            grid.mask("Loading...");
        }
    }

    protected void stopLoadingIndicator() {
        if (grid != null) {
            grid.unmask();
        }
    }

    protected void setErrorMessage(String message) {
        if (errorPanel != null) {
            errorPanel.setMessage(message);
        }
    }

    public ErrorPanel getErrorPanel() {
        return errorPanel;
    }

    public ExtendedListStore<BeanModel> getStore() {
        if (store == null) {
            store = createStore();
        }
        return store;
    }

    public Grid<BeanModel> getGrid() {
        return grid;
    }

    public ContentPanel getContentPanel() {
        return contentPanel;
    }

    public GridAwareToolbarButtonBar getToolbarButtonBar() {
        return toolbar;
    }

    /** The timer that refreshes the list (repeating, every refresh period, while the page is shown). */
    public Timer getTimer() {
        return timer;
    }

    public int getRefreshPeriodMillis() {
        return refreshPeriodMillis;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * A toolbar whose buttons work on a grid's selected rows: each time the selection or a row changes it calls
     * refreshSelection, where subclasses enable the buttons that apply.
     */
    public abstract static class GridAwareToolbarButtonBar extends ToolbarButtonBar {

        private final Grid<BeanModel> grid;

        public GridAwareToolbarButtonBar(Grid<BeanModel> grid) {
            this.grid = grid;
            grid.getSelectionModel().addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
                public void selectionChanged(SelectionChangedEvent<BeanModel> se) {
                    refreshSelection();
                }
            });
            grid.getStore().addStoreListener(new StoreListener<BeanModel>() {
                public void storeUpdate(StoreEvent<BeanModel> se) {
                    refreshSelection();
                }
            });
        }

        public Grid<BeanModel> getGrid() {
            return grid;
        }

        protected abstract void refreshSelection();
    }
}
