/*
 * Popup that uploads one file with a multipart POST, either adding a new named file to a list or
 * replacing the file behind a view. The constructor fixes which case applies, and with it which
 * panel is refreshed after a successful upload. The form's Submit event carries the server's reply
 * text. An empty reply or "OK" counts as success; anything else is shown as an error, and the
 * buttons are re-enabled for another try.
 */
package org.mule.galaxy.ee.common.panel;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FlowLayout;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

import org.mule.galaxy.ee.common.util.FileNameValidator;
import org.mule.galaxy.web.client.ui.AbstractErrorHandlingPopup;

public class UploadForm extends AbstractErrorHandlingPopup {

    private Button closeBtn;
    private Button submitBtn;

    private IFileViewPanel viewPanel;
    private IFileListPanel listPanel;

    private TextField<String> nameField;

    /**
     * Replace mode: there is no Name field, and the form posts to the url with ":upload" appended.
     */
    public UploadForm(IFileViewPanel viewPanel, String url) {
        this.viewPanel = viewPanel;
        init(false, url);
    }

    /**
     * Add mode: a required, validated Name field decides the target path.
     */
    public UploadForm(IFileListPanel listPanel, String url) {
        this.listPanel = listPanel;
        init(true, url);
    }

    public void init(final boolean add, final String url) {
        final FormData formData = new FormData("-20");

        fpanel.setAction(url  + ":upload");
        fpanel.setEncoding(FormPanel.Encoding.MULTIPART);
        fpanel.setMethod(FormPanel.Method.POST);
        fpanel.setLayout(new FlowLayout());

        FieldSet fieldSet = new FieldSet();
        fieldSet.setHeadingHtml("Upload File");

        FormLayout layout = new FormLayout();
        layout.setLabelWidth(75);
        fieldSet.setLayout(layout);

        // nameField stays null in replace mode, and each later use of it sits inside an add check.
        if (add) {
            nameField = new TextField<String>();
            nameField.setAllowBlank(false);
            nameField.setFieldLabel("Name");
            nameField.setValidator(new FileNameValidator());
            nameField.setValidateOnBlur(true);

            fieldSet.add(nameField, formData);
            fpanel.add(fieldSet);
        }

        FileUploadField file = new FileUploadField();
        file.setAllowBlank(false);
        file.setFieldLabel("File");
        // The file is sent as the multipart part named "file".
        file.setName("file");
        fieldSet.add(file, formData);
        fpanel.add(fieldSet);

        closeBtn = new Button("Close");
        closeBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                hide();
            }
        });

        fpanel.addListener(Events.Submit, new Listener<FormEvent>() {

            public void handleEvent(FormEvent fe) {
                String result = fe.getResultHtml();
                // For example, a reply of "OK" or an empty body refreshes the panel and closes the
                // popup, while a reply of "Name already used" keeps it open and shows that text.
                if (result != null && result.length() > 0 && !"OK".equals(result)) {
                    setEnabled(true);
                    setMessage(result);
                } else {
                    if (add) {
                        // Only the panel given to the chosen constructor is non-null, and add
                        // selects exactly that one.
                        listPanel.refresh();
                    } else {
                        viewPanel.refresh();
                    }
                    hide();
                }
            }
        });

        submitBtn = new Button("Upload");
        submitBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                // Invalid input, such as a blank file or a blank name, stops the upload before any
                // request is sent.
                if (!fpanel.isValid()) {
                    return;
                }
                if (add) {
                    // The name is inserted at submit time. For example, url "files/" and name
                    // "a.txt" give "files/a.txt:upload".
                    fpanel.setAction(url + (String)nameField.getValue() + ":upload");   
                }
                submitBtn.setText("Uploading...");
                // Both buttons are disabled while the upload runs, and the Submit handler
                // re-enables them only on failure.
                setEnabled(false);
                fpanel.submit();
            }
        });

        fpanel.addButton(submitBtn);
        fpanel.addButton(closeBtn);
    }

    private void setEnabled(boolean enabled) {
        submitBtn.setEnabled(enabled);
        closeBtn.setEnabled(enabled);
        if (enabled) {
            submitBtn.setText("Upload");
        }
    }
}
