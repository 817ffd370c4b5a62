/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.util;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;

import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Passes a call's result on to another callback and then starts the background refresh timer
 * (after {@link #REFRESH_DELAY_MILLIS}); a failure is passed on and shown in the error panel.
 */
public class StartBackgroundRefreshCallback<T> extends AbstractCallback<T> {

    public static final int REFRESH_DELAY_MILLIS = 10000;

    private final Timer refreshTimer;
    private final AsyncCallback<T> callback;

    public StartBackgroundRefreshCallback(ErrorPanel errorPanel, Timer refreshTimer, AsyncCallback<T> callback) {
        super(errorPanel);
        this.refreshTimer = refreshTimer;
        this.callback = callback;
    }

    @Override
    protected void onCallSuccess(T result) {
        callback.onSuccess(result);
        refreshTimer.schedule(REFRESH_DELAY_MILLIS);
    }

    @Override
    protected void onCallFailure(Throwable caught) {
        callback.onFailure(caught);
        super.onCallFailure(caught);
    }
}
