package com.garletia.mmc.client.applications;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.form.Validator;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.core.client.GWT;
import com.garletia.mmc.client.ui.DeploymentConstants;

import java.util.Map;

import org.mule.galaxy.repository.rpc.RemoteRegistryServiceAsync;
import org.mule.galaxy.repository.rpc.WType;
import org.mule.galaxy.web.client.ui.AbstractErrorHandlingPopup;

/**
 * Uploads a Mule application archive (a .zip) to the repository, under a name and a version (the console
 * dates the version when none is given), and then hands the uploaded version to {@link #addApplication}.
 * When the form replaces an application of the list ('data'), that one is first given to
 * {@link #removeApplication}.
 */
public abstract class UploadApplicationForm extends AbstractErrorHandlingPopup {

    /** The console's REST resource that stores uploaded applications in the repository. */
    public static final String UPLOAD_URL = "./api/repository";

    private static final DeploymentConstants deploymentConstants = (DeploymentConstants) GWT
        .create(DeploymentConstants.class);

    private final BeanModel data;

    private TextField<String> nameField;
    private TextField<String> versionField;
    private FileUploadField fileField;
    private Button addButton;
    private Button closeButton;

    public UploadApplicationForm(RemoteRegistryServiceAsync registryService, Map<String, WType> types,
                                 BeanModel data) {
        // the upload goes through the console's REST resource, which files it under the repository's
        // "/Applications/" workspace with the artifact types; the registry service and types are not needed
        this.data = data;
        render();
    }

    /** Called with the repository id, name and version of the uploaded application version. */
    protected abstract void addApplication(String id, String itemName, String itemVersion, Object object);

    /** Called with the application of the list that the upload replaces. */
    protected abstract void removeApplication(BeanModel model);

    private void render() {
        FormData formData = new FormData("-20");
        // The file input needs a multipart POST. The resource reads the parts by the field names
        // "file", "name" and "version" set below.
        fpanel.setAction(UPLOAD_URL);
        fpanel.setEncoding(FormPanel.Encoding.MULTIPART);
        fpanel.setMethod(FormPanel.Method.POST);

        FieldSet fieldSet = new FieldSet();
        fieldSet.setHeadingHtml(deploymentConstants.addNewMuleApp());
        FormLayout layout = new FormLayout();
        layout.setLabelWidth(75);
        fieldSet.setLayout(layout);

        fileField = new FileUploadField();
        fileField.setName("file");
        fileField.setFieldLabel(deploymentConstants.file());
        fileField.setAllowBlank(false);
        fileField.setValidator(new Validator() {
            public String validate(Field<?> field, String value) {
                // The suffix is checked case-insensitively, so "App.ZIP" passes. A null value
                // fails.
                return value != null && value.toLowerCase().endsWith(".zip") ? null : deploymentConstants.mustBeZip();
            }
        });
        fieldSet.add(fileField, formData);

        nameField = new TextField<String>();
        nameField.setName("name");
        nameField.setFieldLabel(deploymentConstants.name());
        nameField.setValidator(new Validator() {
            public String validate(Field<?> field, String value) {
                return validateName(value);
            }
        });
        if (data != null) {
            nameField.setValue((String) data.get("name"));
        }
        fieldSet.add(nameField, formData);

        versionField = new TextField<String>();
        versionField.setName("version");
        versionField.setFieldLabel(deploymentConstants.version());
        versionField.setValidator(new Validator() {
            public String validate(Field<?> field, String value) {
                // The version may be left blank; only a slash is refused.
                return value != null && value.indexOf('/') != -1 ? deploymentConstants.nameCantIncludeSlash() : null;
            }
        });
        fieldSet.add(versionField, formData);
        fpanel.add(fieldSet);

        // Fires when the resource's response arrives. Its body, as the browser holds it, goes to
        // onUploaded.
        fpanel.addListener(Events.Submit, new Listener<FormEvent>() {
            public void handleEvent(FormEvent fe) {
                onUploaded(fe.getResultHtml());
            }
        });

        addButton = new Button(deploymentConstants.add());
        addButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                submit();
            }
        });
        closeButton = new Button(deploymentConstants.close());
        closeButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                hide();
            }
        });
        fpanel.addButton(addButton);
        fpanel.addButton(closeButton);
    }

    /**
     * Null passes. Any space or slash is refused, so "my app" and "a/b" both fail.
     */
    static String validateName(String value) {
        if (value == null) {
            return null;
        }
        if (value.indexOf(' ') != -1) {
            return deploymentConstants.nameCantContainSpaces();
        }
        if (value.indexOf('/') != -1) {
            return deploymentConstants.nameCantIncludeSlash();
        }
        return null;
    }

    private void submit() {
        clearErrorMessage();
        // The name is derived before isValid runs, so the derived name is validated too.
        if (isEmpty(nameField.getValue()) && !isEmpty(fileField.getValue())) {
            // the application is named after its archive unless the user names it
            String file = fileField.getValue();
            // Both separators are searched because the file input may hold either path style. For
            // example, "C:\dir\app.zip" gives "app.zip" before stripZipSuffix.
            int slash = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
            nameField.setValue(Applications.stripZipSuffix(file.substring(slash + 1)));
        }
        if (!fpanel.isValid()) {
            return;
        }
        // Both buttons stay disabled until onUploaded runs, so the popup can't be closed or
        // resubmitted during the upload.
        setEnabled(false);
        addButton.setText(deploymentConstants.uploading());
        fpanel.submit();
    }

    /**
     * @param result what the upload resource answered: the JSON of the new version's ids, or an error text
     */
    private void onUploaded(String result) {
        // The buttons come back whatever the answer was.
        setEnabled(true);
        addButton.setText(deploymentConstants.add());
        // Only an answer holding a versionId counts as success. Any other text is shown as the
        // error, and an empty answer gets the generic message.
        String versionId = jsonValue(result, "versionId");
        if (versionId == null) {
            setMessage(result == null || result.length() == 0 ? deploymentConstants.provideAWebApplication() : result);
            return;
        }
        // The replaced entry is removed only after a successful upload, so a failed upload leaves
        // the list as it was.
        if (data != null) {
            removeApplication(data);
        }
        String version = versionField.getValue();
        // A blank version is passed as null, and the last argument is always null here.
        addApplication(versionId, nameField.getValue(), isEmpty(version) ? null : version, null);
        hide();
    }

    private void setEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
    }

    private static boolean isEmpty(String value) {
        // A whitespace-only value counts as empty.
        return value == null || value.trim().length() == 0;
    }

    /**
     * @return the string value of a property of a flat JSON object (the response may be wrapped in HTML by the
     *         browser), or null when it has none
     */
    static String jsonValue(String json, String property) {
        // Takes the first quoted key anywhere in the text, then the next quoted string after the
        // colon. For example, "<pre>{"versionId":"42"}</pre>" with "versionId" gives "42".
        if (json == null) {
            return null;
        }
        int key = json.indexOf("\"" + property + "\"");
        if (key == -1) {
            return null;
        }
        int colon = json.indexOf(':', key);
        int start = colon == -1 ? -1 : json.indexOf('"', colon);
        int end = start == -1 ? -1 : json.indexOf('"', start + 1);
        return end == -1 ? null : json.substring(start + 1, end);
    }
}
