/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.InvocationException;
import com.google.gwt.user.client.ui.Widget;

import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

/**
 * An RPC callback that shows failures in an error panel. A long-running call (enabled, after the timeout)
 * shows a notice that it is still working, removed when the call returns.
 */
public abstract class AbstractCallback<T> implements AsyncCallback<T> {

    public static final int DEFAULT_LONG_RUNNING_TIMEOUT = 5000;
    public static final String LONG_RUNNING_MESSAGE = "This operation is taking a while, please wait...";

    private final ErrorPanel errorPanel;
    private final int longRunningCallTimeout;
    private Timer longRunningTimer;
    private Widget longRunningNotice;

    public AbstractCallback(ErrorPanel errorPanel) {
        this(errorPanel, DEFAULT_LONG_RUNNING_TIMEOUT, false);
    }

    public AbstractCallback(ErrorPanel errorPanel, int longRunningCallTimeout) {
        this(errorPanel, longRunningCallTimeout, true);
    }

    public AbstractCallback(ErrorPanel errorPanel, boolean enableLongRunningCallback) {
        this(errorPanel, DEFAULT_LONG_RUNNING_TIMEOUT, enableLongRunningCallback);
    }

    public AbstractCallback(ErrorPanel errorPanel, int longRunningCallTimeout, boolean enableLongRunningCallback) {
        this.errorPanel = errorPanel;
        this.longRunningCallTimeout = longRunningCallTimeout;
        if (enableLongRunningCallback && errorPanel != null) {
            longRunningTimer = new Timer() {
                public void run() {
                    longRunningNotice = AbstractCallback.this.errorPanel.addMessage(LONG_RUNNING_MESSAGE);
                }
            };
            longRunningTimer.schedule(longRunningCallTimeout);
        }
    }

    public final void onSuccess(T result) {
        endLongRunning();
        onCallSuccess(result);
    }

    public final void onFailure(Throwable caught) {
        endLongRunning();
        onCallFailure(caught);
    }

    protected abstract void onCallSuccess(T result);

    /** Shows the failure's message in the error panel. */
    protected void onCallFailure(Throwable caught) {
        setErrorMessage(createErrorMessageFromException(caught));
    }

    /** The text telling the user about a failure. */
    protected String createErrorMessageFromException(Throwable caught) {
        if (caught instanceof InvocationException) {
            return "Could not reach the server: " + caught.getMessage();
        } else if (caught != null && caught.getMessage() != null) {
            return caught.getMessage();
        }
        return "An error occurred: " + (caught == null ? "unknown" : caught.getClass().getName());
    }

    protected void setErrorMessage(String message) {
        if (errorPanel != null) {
            errorPanel.setMessage(message);
        }
    }

    public ErrorPanel getErrorPanel() {
        return errorPanel;
    }

    public int getLongRunningCallTimeout() {
        return longRunningCallTimeout;
    }

    private void endLongRunning() {
        if (longRunningTimer != null) {
            longRunningTimer.cancel();
            longRunningTimer = null;
        }
        if (longRunningNotice != null) {
            errorPanel.removeMessage(longRunningNotice);
            longRunningNotice = null;
        }
    }
}
