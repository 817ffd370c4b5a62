/*
 * Fetches HTML with an HTTP POST and puts the response into this panel in place of its old
 * content, then evaluates the panel's inline script blocks in the global window. Clicks on links,
 * or on images inside links, are caught: unless the href contains a bypass trigger, browser
 * navigation is stopped and the panel loads the href itself, so browsing stays inside the panel.
 * The default callback follows redirects sent in custom response headers by calling load again.
 * load shares requestBuilder, requestCallback and url with that callback.
 */
package org.mule.galaxy.ee.web.client.ui;

import com.extjs.gxt.ui.client.widget.Info;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTMLPanel;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.web.client.ui.ProgressIndicatorPopup;

/**
 * AJAXified HTML panel.
 */
public class RemoteHtmlPanel extends HTMLPanel {

    protected RequestBuilder requestBuilder;

    private RequestCallback requestCallback;

    private List<String> bypassTriggers = new ArrayList<String>();

    private ProgressIndicatorPopup progressIndicator = new ProgressIndicatorPopup();

    private boolean debug = false;
    private String url;

    public RemoteHtmlPanel() {
        // The panel starts empty, and the panel receives clicks in onBrowserEvent only because
        // click events are sunk here.
        super("");
        sinkEvents(Event.ONCLICK);
    }

    /**
     * This constructor does not sink click events, so onBrowserEvent's link handling is not
     * enabled for panels built with it.
     */
    public RemoteHtmlPanel(String html) {
        super(html);
    }

    /**
     * Sends the request and returns at once, because the response arrives later through the
     * callback.
     */
    public RemoteHtmlPanel load(String url) {
        firePageLeaveEvent();

        progressIndicator.show();

        if (debug) {
            Info.display("Info", "Loading {0}", new String[] { url });
        }
        requestBuilder = createRequestBuilder(url);
        // The default callback is created once and reused, so a callback given to
        // setRequestCallback before the first load takes its place.
        if (requestCallback == null) {
            requestCallback = new DefaultRemoteHtmlPanelRequestCallback();
        }
        this.url = url;
        requestBuilder.setCallback(requestCallback);
        try {
            requestBuilder.send();
        } catch (RequestException e) {
            // If the request cannot be sent, the old content is removed.
            clear();
        }

        // This runs right after send returns, usually before the new content has arrived.
        onPostLoad();
        return this;
    }

    /**
     * Override this method if you need to perform something right after load
     */
    protected void onPostLoad() {
    }

    /**
     * The default is POST; subclasses can override this to use another method or to set headers.
     */
    protected RequestBuilder createRequestBuilder(String url) {
        return new RequestBuilder(RequestBuilder.POST, url);
    }

    /**
     * Calls dialogOnUnload on the parent window and ignores any error, including the case where
     * that function does not exist.
     */
    public native void firePageLeaveEvent() /*-{
        try {
            //hack to notify dialogs that the page was or is about to leave
            parent.$wnd.dialogOnUnload();
        } catch (e) {
            // ignore
        }
    }-*/;

    @Override
    public void onBrowserEvent(Event event) {

        switch (DOM.eventGetType(event)) {
        case Event.ONCLICK:

            Element clickTarget = DOM.eventGetTarget(event);

            String nodeName = clickTarget.getNodeName();

            if (debug) {
                GWT.log("Node name: " + nodeName, null);
            }

            // Clicks on any other element return here and never reach super.onBrowserEvent.
            if (!"A".equals(nodeName) && !"IMG".equals(nodeName)) {
                return;
            }

            String url = clickTarget.getAttribute("href");

            // For an image, the nearest ancestor anchor supplies the href; if there is none, the
            // image's own href attribute is kept.
            if ("IMG".equals(nodeName)) {
                com.google.gwt.dom.client.Element parent = clickTarget.getParentElement();
                while (parent != null) {
                    if ("A".equals(parent.getNodeName())) {
                        url = parent.getAttribute("href");
                        break;
                    }
                    parent = parent.getParentElement();
                }
            }

            if (debug) {
                GWT.log("URL: " + url, null);
            }

            // A bypassed link returns without preventDefault, so the browser follows it normally.
            if (isDirectLink(url)) {
                return;
            }

            // An empty href is not intercepted and goes on to the superclass handler.
            if (url.length() > 0) {
                // Pseudo-links whose onclick mentions interceptFormSubmit return a URL from their
                // handler, which is then loaded; other pseudo-links just have their onclick run,
                // and browser default handling is not stopped.
                if (url.startsWith("javascript:") || url.endsWith("#")) {

                    String onclick = clickTarget.getAttribute("onclick");

                    if (onclick != null && onclick.contains("interceptFormSubmit")) {
                        // we have a form: convert it to a URL and load it
                        url = callJavaScript(clickTarget);
                        if (debug) {
                            GWT.log("Converting a form to URL: " + url, null);
                        }
                        event.stopPropagation();
                        event.preventDefault();
                        load(url);
                        return;

                    } else {
                        callJavaScript(DOM.eventGetFromElement(event));
                        return;
                    }
                }

                event.stopPropagation();
                event.preventDefault();

                if (!url.endsWith("#") && !url.startsWith("javascript:")) {
                    load(url);
                }
            }
            break;
        }

        super.onBrowserEvent(event);

    }

    /**
     * Calls the element's onclick handler directly and returns whatever it returns.
     */
    protected native String callJavaScript(Element element) /*-{
        return element.onclick();
    }-*/;

    /**
     * Checks for a substring match: the trigger "download" matches "/files/download?id=1". An
     * empty trigger list bypasses nothing.
     */
    protected boolean isDirectLink(String url) {
        for (String trigger : bypassTriggers) {
            if (url.contains(trigger)) {
                return true;
            }
        }

        return false;
    }

    public RequestCallback getRequestCallback() {
        return requestCallback;
    }

    public void setRequestCallback(RequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    public List<String> getBypassTriggers() {
        return bypassTriggers;
    }

    /**
     * A null list is ignored and the current list is kept.
     */
    public void setBypassTriggers(List<String> bypassTriggers) {
        if (bypassTriggers != null) {
            this.bypassTriggers = bypassTriggers;
        }
    }

    public ProgressIndicatorPopup getProgressIndicator() {
        return progressIndicator;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Non-static inner class, so it uses the outer panel's load, element, debug flag and progress
     * indicator.
     */
    class DefaultRemoteHtmlPanelRequestCallback implements RequestCallback {

        public static final String HEADER_TCAT_STATUS = "X-Tcat-Status";;

        public static final String HEADER_TCAT_LOCATION = "X-Tcat-Location";;

        private String url;

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void onResponseReceived(Request request, Response response) {

            String statusCode = response.getHeader(HEADER_TCAT_STATUS);
            // A 302 or 303 in the custom status header with a non-empty location starts a new load
            // and leaves the indicator showing; otherwise the body is rendered.
            if ("302".equals(statusCode) || "303".equals(statusCode)) {
                if (debug) {
                    GWT.log("Detected an overloaded redirect status", null);
                }

                String redirLocation = response.getHeader(HEADER_TCAT_LOCATION);
                if (redirLocation != null && redirLocation.length() > 0) {
                    if (debug) {
                        GWT.log("Detected an overloaded redirect", null);
                    }
                    load(redirLocation);
                    return;
                }
            }

            Element root = getElement();

            String html = response.getText();

            // Scripts set through innerHTML do not run, so triggerScripts evaluates them next.
            DOM.setInnerHTML(root, html);
            triggerScripts(html);

            getProgressIndicator().hide();

        }

        public void onError(Request request, Throwable exception) {
            getProgressIndicator().hide();
            Window.alert(exception.getMessage());
        }

        /**
         * The global regex makes each exec call continue after the last match, so each script body
         * is evaluated in document order until exec returns null.
         */
        native public void triggerScripts(String html) /*-{
            var loader = new RegExp("<script[^>]*>([\\s\\S]*?)<\\/script>", "gi");
            if(loader){
                var match = loader.exec(html);
                while (match != null) {
                    $wnd.eval(match[1]);
                    match = loader.exec(html);
                }
            }
            
        }-*/;
    }

}
