/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.plugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.Registry;
import org.mule.galaxy.type.TypeManager;

/**
 * A plug-in of the host: on first start the host calls install(), on later starts with a newer version
 * upgrade(previousVersion) when the plug-in supports upgrades.
 */
public abstract class AbstractPlugin {

    protected final Log log = LogFactory.getLog(getClass());
    protected Registry registry;
    protected TypeManager typeManager;

    public abstract int getVersion();

    protected abstract void doInstall() throws Exception;

    protected void doUpgrade(int previousVersion) throws Exception {
    }

    public boolean isUpgradeSupported() {
        return false;
    }

    public void install() throws Exception {
        log.info("Installing " + getClass().getName() + " version " + getVersion());
        doInstall();
    }

    public void upgrade(int previousVersion) throws Exception {
        if (previousVersion >= getVersion()) {
            log.info(getClass().getName() + " is already installed at version " + previousVersion);
            return;
        }
        if (!isUpgradeSupported()) {
            throw new IllegalStateException(getClass().getName() + " cannot upgrade from " + previousVersion);
        }
        log.info("Upgrading " + getClass().getName() + " from version " + previousVersion + " to " + getVersion());
        doUpgrade(previousVersion);
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void setTypeManager(TypeManager typeManager) {
        this.typeManager = typeManager;
    }
}
