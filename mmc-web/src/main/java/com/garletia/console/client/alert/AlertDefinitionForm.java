package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.client.AlertsConstants;
import com.garletia.console.client.AlertsMessages;
import com.garletia.console.client.alert.renderer.AbstractAlertTypeRenderer;

import java.util.Map;

import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.ItemExistsException;

/**
 * Creates ("alerts-manage/new") or edits ("alerts-manage/{id}") an alert definition. The type is picked
 * first (it cannot change afterwards); the renderer of the type, from the module's renderer factory, then
 * shows the fields of that type and copies them into the definition on save.
 */
public class AlertDefinitionForm extends AbstractFlowComposite
{
    private static final String LIST_TOKEN = "alerts-manage";

    private static final AlertsConstants alertsConstants = AlertModule.getAlertsConstants();
    private static final AlertsMessages alertsMessages = AlertModule.getAlertsMessages();

    private final AlertMenuPanel menuPanel;
    private final AlertModule alertModule;
    private final RemoteAlertServiceAsync alertService;

    private AlertDefinition alert;
    private boolean newItem;
    private AbstractAlertTypeRenderer renderer;
    private ComboBox<ModelData> typeCombo;
    private LayoutContainer typeFields;
    private ContentPanel helpContainer;

    public AlertDefinitionForm(AlertMenuPanel menuPanel)
    {
        this.menuPanel = menuPanel;
        this.alertModule = menuPanel.getAlertModule();
        this.alertService = alertModule.getAlertService();
    }

    @Override
    public void doShowPage()
    {
        super.doShowPage();
        menuPanel.clearErrorMessage();
        // This is cleared so that save() does not use the renderer of a page shown earlier. While
        // it is null, saving only validates the type combo.
        renderer = null;

        // With no parameter the form creates a new definition.
        String param = params.isEmpty() ? "new" : params.get(0);
        if ("new".equals(param))
        {
            newItem = true;
            alert = new AlertDefinition();
            // New definitions start active.
            alert.setActive(true);
            render();
        }
        else
        {
            newItem = false;
            // When editing, nothing is rendered until the definition has been fetched.
            fetch(param);
        }
    }

    private void fetch(final String id)
    {
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) alertService).setRpcToken(xsrfToken);
                alertService.getAlertDefinition(id, new AbstractCallback<AlertDefinition>(menuPanel)
                {
                    @Override
                    protected void onCallSuccess(AlertDefinition result)
                    {
                        alert = result;
                        render();
                        // render() must run first because it creates typeCombo. The combo is
                        // disabled when editing, and its listener ignores changes unless the item
                        // is new, so showType is called explicitly.
                        typeCombo.setValue(createTypeModel(getType(result.getType())));
                        showType(result.getType());
                    }
                });
            }
        });
    }

    /**
     * Builds the page: help, the type combo, an empty container for the fields of the type, and
     * the save and cancel buttons.
     */
    private void render()
    {
        ContentPanel contentPanel = new FullContentPanel();
        contentPanel.setId("ALERT_DEFINITION_FORM_ID");
        contentPanel.setHeadingHtml(newItem ? alertsConstants.addAlert() : alertsConstants.editAlert());

        helpContainer = new PaddedContentPanel();
        contentPanel.add(helpContainer);

        LayoutContainer form = new LayoutContainer(new FormLayout());
        form.setStyleAttribute("padding", "10px");
        typeCombo = createTypeCombo();
        form.add(typeCombo);
        contentPanel.add(form);

        typeFields = new LayoutContainer(new FormLayout());
        typeFields.setStyleAttribute("padding", "0 10px");
        contentPanel.add(typeFields);

        Button save = new Button(alertsConstants.save());
        save.setId("ALERT_DEFINITION_FORM_BUTTON_SAVE_ID");
        save.addSelectionListener(new SelectionListener<ButtonEvent>()
        {
            @Override
            public void componentSelected(ButtonEvent ce)
            {
                save();
            }
        });
        Button cancel = new Button(alertsConstants.cancel());
        cancel.setId("ALERT_DEFINITION_FORM_BUTTON_CANCEL_ID");
        cancel.addSelectionListener(new SelectionListener<ButtonEvent>()
        {
            @Override
            public void componentSelected(ButtonEvent ce)
            {
                // Cancel leaves without populating or sending the definition.
                History.newItem(LIST_TOKEN);
            }
        });
        ButtonBar buttons = new ButtonBar();
        buttons.add(save);
        buttons.add(cancel);
        contentPanel.add(buttons);

        panel.add(contentPanel);
    }

    private ComboBox<ModelData> createTypeCombo()
    {
        ListStore<ModelData> store = new ListStore<ModelData>();
        for (AlertDefinitionType type : alertModule.getAlertTypeRendererFactory().getTypes())
        {
            store.add(createTypeModel(type));
        }
        // Types are listed by display name, not by id.
        store.sort("name", Style.SortDir.ASC);

        ComboBox<ModelData> combo = new ComboBox<ModelData>();
        combo.setId("ALERT_DEFINITION_FORM_COMBO_TYPE_ID");
        combo.setFieldLabel(alertsConstants.type());
        combo.setDisplayField("name");
        combo.setStore(store);
        combo.setEditable(false);
        combo.setForceSelection(true);
        // Only listed types can be picked. A blank choice fails validation, which save() triggers
        // when no type has been shown.
        combo.setAllowBlank(false);
        combo.setTriggerAction(ComboBox.TriggerAction.ALL);
        // The type of an existing definition cannot be changed.
        combo.setEnabled(newItem);
        combo.addSelectionChangedListener(new SelectionChangedListener<ModelData>()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent<ModelData> se)
            {
                if (newItem && se.getSelectedItem() != null)
                {
                    showType((String) se.getSelectedItem().get("id"));
                }
            }
        });
        return combo;
    }

    private AlertDefinitionType getType(String id)
    {
        AlertDefinitionType type = alertModule.getAlertTypeRendererFactory().getType(id);
        // A type the factory does not know is built from its id alone, so an edited definition of
        // such a type still shows its id in the combo.
        return type != null ? type : new AlertDefinitionType(id, id);
    }

    private static ModelData createTypeModel(AlertDefinitionType type)
    {
        BaseModel model = new BaseModel();
        model.set("id", type.getId());
        model.set("name", type.getName());
        return model;
    }

    /**
     * Shows the fields of the given alert type in place of those shown before.
     */
    private void showType(String typeId)
    {
        // The fields and help of the previous type are cleared first; otherwise switching types
        // would stack them.
        typeFields.removeAll();
        helpContainer.removeAll();
        try
        {
            // An unknown type may either throw or return null. Both cases end with no renderer,
            // and a message is shown.
            renderer = alertModule.getAlertTypeRendererFactory().createRenderer(typeId, alert, menuPanel);
        }
        catch (IllegalArgumentException e)
        {
            renderer = null;
        }
        if (renderer == null)
        {
            menuPanel.setMessage(alertsMessages.cannotFindRendererFor(typeId));
            typeFields.layout();
            return;
        }
        // This is set before render so the renderer knows whether it is drawing a new item.
        renderer.setNewItem(newItem);
        renderer.render(typeFields);
        String help = renderer.getHelpText();
        if (help != null)
        {
            helpContainer.add(new InlineHelpPanel(help));
        }
        // GXT containers changed after rendering need layout() to show their new children.
        helpContainer.layout();
        typeFields.layout();
    }

    private void save()
    {
        menuPanel.clearErrorMessage();
        if (renderer == null)
        {
            // No type has been shown yet, so only the type combo can report what is missing.
            typeCombo.validate();
            return;
        }
        if (!renderer.validate())
        {
            return;
        }
        // Copies the field values into the alert object; that object is what is sent.
        renderer.populateDTO();
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback()
        {
            public void onSuccess(XsrfToken xsrfToken)
            {
                ((HasRpcToken) alertService).setRpcToken(xsrfToken);
                alertService.saveAlertDefinition(alert,
                    new AbstractCallback<Map<String, Map<String, Exception>>>(menuPanel)
                    {
                        @Override
                        protected void onCallSuccess(Map<String, Map<String, Exception>> failures)
                        {
                            // A non-empty map lists the servers the definition could not be
                            // applied to. The form stays open showing them instead of returning to
                            // the list.
                            if (failures != null && !failures.isEmpty())
                            {
                                menuPanel.setMessage(alertsConstants.errorWhileSaving() + " " + describe(failures));
                                return;
                            }
                            Info.display(alertsConstants.alerts(), alertsConstants.alertSaved());
                            History.newItem(LIST_TOKEN);
                        }

                        @Override
                        protected void onCallFailure(Throwable caught)
                        {
                            // ItemExistsException is recognized directly or as the immediate cause
                            // only. It marks the name field instead of showing a general error.
                            if (caught instanceof ItemExistsException
                                || caught.getCause() instanceof ItemExistsException)
                            {
                                renderer.getNameTextField().forceInvalid(alertsConstants.alertAlreadyExists());
                            }
                            else
                            {
                                super.onCallFailure(caught);
                            }
                        }
                    });
            }
        });
    }

    /**
     * @param failures for each server the definition could not be applied to, the failures by watch
     */
    private static String describe(Map<String, Map<String, Exception>> failures)
    {
        // Example: {s1={w1=exception "timeout"}, s2={w2=null}} gives "s1: timeout; s2: w2". The
        // order follows map iteration, and the watch key stands in when there is no exception or
        // message.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, Exception>> server : failures.entrySet())
        {
            for (Map.Entry<String, Exception> failure : server.getValue().entrySet())
            {
                if (sb.length() > 0)
                {
                    sb.append("; ");
                }
                sb.append(server.getKey()).append(": ");
                Exception e = failure.getValue();
                sb.append(e != null && e.getMessage() != null ? e.getMessage() : failure.getKey());
            }
        }
        return sb.toString();
    }
}
