/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.admin;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlexTable;

import java.util.List;

import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemExistsException;

/**
 * An administration form for one item: shown at "listToken/new" for a new item or "listToken/{id}" for an
 * existing one (fetched first). Save and delete go back to the list with a message.
 */
public abstract class AbstractAdministrationForm extends AbstractAdministrationComposite {

    protected final String listToken;
    protected final String successMessage;
    protected final String deleteMessage;
    protected final String existsMessage;
    protected boolean newItem;
    protected Button saveButton;
    protected Button deleteButton;
    protected Button cancelButton;
    private Component helpPanel;

    public AbstractAdministrationForm(AdministrationPanel adminPanel, String listToken, String successMessage,
                                      String deleteMessage, String existsMessage) {
        super(adminPanel);
        this.listToken = listToken;
        this.successMessage = successMessage;
        this.deleteMessage = deleteMessage;
        this.existsMessage = existsMessage;
    }

    public abstract String getTitle();

    protected abstract void addFields(FlexTable table);

    protected abstract void fetchItem(String id);

    protected abstract void initializeItem(Object item);

    protected abstract void initializeNewItem();

    public void setHelpPanel(Component helpPanel) {
        this.helpPanel = helpPanel;
    }

    public ErrorPanel getErrorPanel() {
        return adminPanel;
    }

    @Override
    public void doShowPage() {
        super.doShowPage();
        String id = params.isEmpty() ? "new" : params.get(0);
        if ("new".equals(id)) {
            newItem = true;
            initializeNewItem();
            render();
        } else {
            newItem = false;
            fetchItem(id);
        }
    }

    protected void render() {
        panel.clear();
        ContentPanel cp = new FullContentPanel();
        cp.setHeadingHtml(getTitle());
        if (helpPanel != null) {
            cp.setTopComponent(helpPanel);
        }
        FlexTable table = new FlexTable();
        table.setStyleName("formTable");
        addFields(table);
        cp.add(table);

        ButtonBar buttons = new ButtonBar();
        saveButton = new Button("Save", new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent ce) {
                save();
            }
        });
        buttons.add(saveButton);
        if (!newItem) {
            deleteButton = new Button("Delete", new SelectionListener<ButtonEvent>() {
                public void componentSelected(ButtonEvent ce) {
                    delete();
                }
            });
            buttons.add(deleteButton);
        }
        cancelButton = new Button("Cancel", new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent ce) {
                History.newItem(listToken);
            }
        });
        buttons.add(cancelButton);
        cp.add(buttons);
        panel.add(cp);
    }

    /** Subclasses call this first when saving: it disables the form until the call returns. */
    protected void save() {
        adminPanel.clearErrorMessage();
        setEnabled(false);
    }

    /** Subclasses call this first when deleting: it disables the form until the call returns. */
    protected void delete() {
        adminPanel.clearErrorMessage();
        setEnabled(false);
    }

    public void setEnabled(boolean enabled) {
        if (saveButton != null) {
            saveButton.setEnabled(enabled);
        }
        if (deleteButton != null) {
            deleteButton.setEnabled(enabled);
        }
        if (cancelButton != null) {
            cancelButton.setEnabled(enabled);
        }
    }

    /** Styles the first column of the table as field names. */
    protected void styleHeaderColumn(FlexTable table) {
        for (int row = 0; row < table.getRowCount(); row++) {
            table.getCellFormatter().setStyleName(row, 0, "tableHeader");
        }
    }

    @SuppressWarnings("rawtypes")
    protected AsyncCallback getFetchCallback() {
        return new AbstractCallback<Object>(adminPanel) {
            public void onCallSuccess(Object item) {
                initializeItem(item);
                render();
            }
        };
    }

    @SuppressWarnings("rawtypes")
    protected AsyncCallback getSaveCallback() {
        return new AbstractCallback<Object>(adminPanel) {
            public void onCallSuccess(Object result) {
                setEnabled(true);
                adminPanel.getGalaxy().setInfoMessageAndGoto(listToken, successMessage);
            }

            protected void onCallFailure(Throwable caught) {
                setEnabled(true);
                if (caught instanceof ItemExistsException && existsMessage != null) {
                    setErrorMessage(existsMessage);
                } else {
                    super.onCallFailure(caught);
                }
            }
        };
    }

    @SuppressWarnings("rawtypes")
    protected AsyncCallback getDeleteCallback() {
        return new AbstractCallback<Object>(adminPanel) {
            public void onCallSuccess(Object result) {
                setEnabled(true);
                adminPanel.getGalaxy().setInfoMessageAndGoto(listToken, deleteMessage);
            }

            protected void onCallFailure(Throwable caught) {
                setEnabled(true);
                super.onCallFailure(caught);
            }
        };
    }

    public List<String> getParams() {
        return params;
    }
}
