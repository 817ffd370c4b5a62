/*
 * Handles bulk operations whose server result lists the items that failed: an empty list means all
 * succeeded, otherwise the failures are reported through the inherited setErrorMessage, while the
 * constructors pass timeout and long-running settings up to AbstractCallback.
 */
package org.mule.galaxy.ee.web.rpc;

import java.util.List;

import org.mule.galaxy.ee.web.client.util.UIUtil;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class MultipleResourceCallback<T> extends AbstractCallback<List<T>> {

    private final String message;    
    
    public MultipleResourceCallback(ErrorPanel panel, String message) {
        super(panel);
        this.message = message;
    }

    public MultipleResourceCallback(ErrorPanel panel, int longRunningCallTimeout, String message) {
        super(panel, longRunningCallTimeout);
        this.message = message;
    }

    public MultipleResourceCallback(ErrorPanel panel, boolean enbableLongRunningCallback, String message) {
        super(panel, enbableLongRunningCallback);
        this.message = message;
    }

    public MultipleResourceCallback(ErrorPanel panel, int longRunningCallTimeout,
            boolean enbableLongRunningCallback, String message) {
        super(panel, longRunningCallTimeout, enbableLongRunningCallback);
        this.message = message;
    }

    /**
     * The list holds the failed items, not results; e.g. two failures with message "Delete failed"
     * show that heading and a two-item bullet list built by UIUtil.getFailureMessage.
     */
    protected void onCallSuccess(List<T> failed) {
        if (failed.isEmpty()) {
            // success
            return;
        }

        setErrorMessage(UIUtil.getFailureMessage(message, failed));
    }

}
