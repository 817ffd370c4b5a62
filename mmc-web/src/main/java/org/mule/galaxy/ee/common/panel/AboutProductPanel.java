/*
 * Supplies the about dialog's body by fetching the about.html page that sits beside the host page,
 * and shows its response text, or an error message, in an Html widget.
 */
package org.mule.galaxy.ee.common.panel;

import com.extjs.gxt.ui.client.widget.Html;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;

import org.mule.galaxy.web.client.ui.panel.AboutPanel;

public class AboutProductPanel extends AboutPanel {

    private static final String ABOUT_PAGE_URL = GWT.getHostPageBaseURL() + "about.html";

    public AboutProductPanel() {
        super(400);
    }

    @Override
    public Html getText() {
        GWT.log(ABOUT_PAGE_URL);
        // The request is asynchronous. The empty Html is returned at once and filled in when the
        // response or error arrives, while a failure to send fills it straight away with the
        // exception message.
        RequestBuilder rb = new RequestBuilder(RequestBuilder.POST, ABOUT_PAGE_URL);
        final Html html = new Html();
        rb.setCallback(new RequestCallback() {
            public void onResponseReceived(Request request, Response response) {
                html.setHtml(response.getText());
            }

            public void onError(Request request, Throwable throwable) {
                html.setHtml(throwable.getMessage());
            }
        });
        try {
            rb.send();
        } catch (RequestException e) {
            html.setHtml(e.getMessage());
        }
        return html;
    }
}
