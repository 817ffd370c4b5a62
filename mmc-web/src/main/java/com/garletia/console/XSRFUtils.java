package com.garletia.console;

import com.extjs.gxt.ui.client.widget.MessageBox;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.google.gwt.user.client.rpc.XsrfTokenService;
import com.google.gwt.user.client.rpc.XsrfTokenServiceAsync;

/**
 * Calls to XSRF-protected services first fetch a token from the server's XSRF token service (GWT's XsrfTokenService, at
 * "../handler/xsrf.rpc" beside the other services); the callback then sets it on the service proxy and makes the call.
 */
public final class XSRFUtils {

    public static final String XSRF_SERVICE_PATH = "../handler/xsrf.rpc";

    private static XsrfTokenServiceAsync tokenService;

    private XSRFUtils() {
    }

    /** Receives the token for one protected call. */
    public interface XSRFCallback {
        void onSuccess(XsrfToken xsrfToken);
    }

    /**
     * Each call fetches a new token. If that fails, an alert is shown and the callback is never
     * run, so the protected call is not made.
     */
    public static void makeXSRFRemoteCall(final XSRFCallback callback) {
        getTokenService().getNewXsrfToken(new AsyncCallback<XsrfToken>() {

            public void onSuccess(XsrfToken token) {
                callback.onSuccess(token);
            }

            public void onFailure(Throwable caught) {
                MessageBox.alert("Error", "The request could not be secured: " + caught.getMessage(), null);
            }
        });
    }

    private static XsrfTokenServiceAsync getTokenService() {
        // The proxy is created once and reused. Its entry point is resolved against the module
        // base URL, like the other services.
        if (tokenService == null) {
            tokenService = GWT.create(XsrfTokenService.class);
            ((ServiceDefTarget) tokenService).setServiceEntryPoint(GWT.getModuleBaseURL() + XSRF_SERVICE_PATH);
        }
        return tokenService;
    }
}
