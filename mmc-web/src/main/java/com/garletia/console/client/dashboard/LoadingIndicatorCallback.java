/*
 * Wraps an AsyncCallback so that a loading indicator shows in a container while an RPC is pending
 * and stops before the wrapped callback gets the result or the failure.
 */
package com.garletia.console.client.dashboard;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;

import org.mule.galaxy.ee.common.panel.LoadingIndicatorPanel;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class LoadingIndicatorCallback<T> extends AbstractCallback<T>
{

    private LoadingIndicatorPanel loadingPanel = new LoadingIndicatorPanel();

    private final AsyncCallback<T> callback;

    /**
     * The indicator is added and started as soon as the callback is constructed, so build it right
     * before issuing the call.
     */
    public LoadingIndicatorCallback(ErrorPanel panel, FlowPanel cpanel, AsyncCallback<T> callback)
    {
        super(panel);
        this.callback = callback;
        cpanel.add(loadingPanel);
        loadingPanel.start();
    }

    @Override
    public void onCallFailure(Throwable t)
    {
        loadingPanel.stop();
        callback.onFailure(t);
    }

    @Override
    public void onCallSuccess(T r)
    {
        loadingPanel.stop();
        callback.onSuccess(r);
    }

}
