/*
 * Builds the license installation form: a file chooser and a submit button inside a multipart POST
 * form that uploads to licenseUpload.form. The button is enabled only once a file is chosen and
 * stays disabled while an upload runs. The server reply is stripped of HTML tags; a reply starting
 * with "OK" triggers activation and navigation to the license page, and anything else shows an
 * error and resets the form. Errors go to the supplied menu panel, or to this composite itself
 * when that panel is null.
 */
package org.mule.galaxy.ee.web.client.admin;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.MarginData;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.garletia.console.client.AdministrationConstants;

import org.mule.galaxy.ee.web.client.Galaxy;
import org.mule.galaxy.web.client.ui.panel.AbstractErrorShowingComposite;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.client.ui.panel.InlineHelpPanel;
import org.mule.galaxy.web.client.ui.panel.MenuPanel;

public class LicenseForm extends AbstractErrorShowingComposite {

    private static final AdministrationConstants administrationMessages = GWT.create(AdministrationConstants.class);

    public LicenseForm(final Galaxy galaxy, MenuPanel applicationPanel, String text) {
        // A null applicationPanel, as on the activation screen, makes the form show errors on
        // itself.
        final ErrorPanel errorPanel = applicationPanel != null ? applicationPanel : this;

        FlowPanel main = getMainPanel();
        initWidget(main);

        ContentPanel contentPanel = new FullContentPanel();
        contentPanel.setHeadingHtml(administrationMessages.licenseInstall());
        contentPanel.setTopComponent(new InlineHelpPanel(text));

        final FormPanel form = new FormPanel();
        // The upload target is resolved one directory above the module base URL.
        form.setAction(GWT.getModuleBaseURL() + "../licenseUpload.form");

        // Because we're going to add a FileUpload widget, we'll need to set the
        // form to use the POST method, and multipart MIME encoding.
        form.setEncoding(FormPanel.ENCODING_MULTIPART);
        form.setMethod(FormPanel.METHOD_POST);

        FlowPanel panel = new FlowPanel();
        form.add(panel);

        FlexTable table = new FlexTable();
        contentPanel.add(table, new MarginData(0, 0, 0, 20));

        final FileUpload upload = new FileUpload();
        // The request field name under which the license file is posted.
        upload.setName("artifactFile");
        table.setText(0, 0, administrationMessages.licenseFile());
        table.setWidget(0, 1, upload);

        final Button submitBtn = new Button(administrationMessages.submitLicense());
        // Stays disabled until the change handler sees a non-empty file name.
        submitBtn.setEnabled(false);

        submitBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent ce) {
                submitBtn.setText(administrationMessages.uploadLicense());
                // Disabling during the upload keeps the form from being submitted twice before a
                // reply arrives.
                submitBtn.setEnabled(false);
                form.submit();
            }
        });
        upload.addChangeHandler(new ChangeHandler() {
            public void onChange(ChangeEvent event) {
                // Clearing the file selection gives an empty file name, which disables the button
                // again.
                submitBtn.setEnabled(!"".equals(upload.getFilename()));
            }
        });
        table.setWidget(1, 1, submitBtn);

        form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {

            public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
                submitBtn.setText(administrationMessages.submitLicense());
                submitBtn.setEnabled(true);

                String msg = event.getResults();

                // remove any HTML from the returned page
                msg = msg.replaceAll("\\<.*?\\>", "");

                // Only the prefix is checked, so a reply such as "OK: installed" also counts as
                // success.
                if (msg.startsWith("OK")) {
                    galaxy.activate();
                    galaxy.setMessageAndGoto("license", administrationMessages.licenseInstalled());
                } else {
                    errorPanel.setMessage(administrationMessages.licenseNotInstalled());
                    // The reset clears the chosen file, which is why the button is disabled again
                    // right after it.
                    form.reset();
                    submitBtn.setEnabled(false);
                }
            }

        });

        contentPanel.add(newSpacer(), new MarginData(0, 0, 20, 0));

        panel.add(contentPanel);
        // The form wraps the whole content, so the FileUpload in the table is inside the submitted
        // form.
        main.add(form);
    }
}
