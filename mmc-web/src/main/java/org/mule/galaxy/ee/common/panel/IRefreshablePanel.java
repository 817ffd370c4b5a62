/*
 * Single-method contract for panels that reload their content on request.
 */
package org.mule.galaxy.ee.common.panel;

public interface IRefreshablePanel {
    void refresh();
}
