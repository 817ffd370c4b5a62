/*
 * Wraps another callback so toolbar buttons are locked while a call is in flight: the constructor
 * disables them at once, so an instance should be created just before the call is issued. Only
 * buttons that were enabled at that moment are recorded and later re-enabled, and an optional
 * timer is cancelled with them and restarted as a repeating timer with the given interval. Success
 * and failure both restore this state before handing the outcome to the delegate.
 */
package org.mule.galaxy.ee.web.rpc;

import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.LinkedList;
import java.util.List;

import org.mule.galaxy.ee.web.client.util.UIUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;

/**
 * An async callback that disables ToolbarButtons (and cancels an optional timer) before the call is made and
 * re-enables them (and reschedules the timer) after the call completes (in an onSuccess or onFailure callback).
 *
 */
public class ToolbarButtonDisablingCallback<T> implements AsyncCallback<T> {

    private final AsyncCallback<T> delegate;
    private final ToolbarButton[] toolbarButtons;
    private final Timer timer;
    private final int interval;
    /**
     * Buttons this instance disabled itself; e.g. with A enabled and B already disabled it holds
     * only A, so B stays disabled after the call.
     */
    private List<ToolbarButton> toReenable = new LinkedList<ToolbarButton>();

    public ToolbarButtonDisablingCallback(AsyncCallback<T> delegate, Menu menu) {
        // The menu's parent may be absent; disable skips null entries, so nothing is locked then.
        this(delegate, new ToolbarButton[] {UIUtil.getToolbarButtonParent(menu)});
    }

    public ToolbarButtonDisablingCallback(AsyncCallback<T> delegate, ToolbarButton... toolbarButtons) {
        // With no timer, the interval of 0 is never used.
        this(delegate, toolbarButtons, null, 0);
    }

    public ToolbarButtonDisablingCallback(AsyncCallback<T> delegate, ToolbarButton[] toolbarButtons,
                                          Timer timer, int interval) {
        this.delegate = delegate;
        this.toolbarButtons = toolbarButtons;
        this.timer = timer;
        this.interval = interval;
        
        disable();
    }

    /**
     * Restores the state first, so any change the delegate makes to the buttons or timer
     * afterwards takes effect over it.
     */
    protected final void enable() {
        if (toolbarButtons != null) {
            for (ToolbarButton toolbarButton : toReenable) {
                toolbarButton.enable();
            }
        }
        if (timer != null) {
            timer.scheduleRepeating(interval);
        }
    }

    protected final void disable() {
        // Clearing keeps a repeated disable from re-enabling buttons recorded by an earlier call.
        toReenable.clear();
        if (toolbarButtons != null) {
            for (ToolbarButton toolbarButton : toolbarButtons) {
                if (toolbarButton != null && toolbarButton.isEnabled()) {
                    toolbarButton.disable();
                    toReenable.add(toolbarButton);
                }
            }
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    public void onSuccess(T result) {
        enable();
        delegate.onSuccess(result);
    }

    public void onFailure(Throwable caught) {
        enable();
        delegate.onFailure(caught);
    }


}
