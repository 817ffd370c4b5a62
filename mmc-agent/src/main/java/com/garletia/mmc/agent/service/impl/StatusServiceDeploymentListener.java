package com.garletia.mmc.agent.service.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.module.launcher.StartupListener;

/**
 * Startup listener that enables the status service once the Mule server
 * has finished starting up.
 */
public class StatusServiceDeploymentListener implements StartupListener {

    private final Log logger = LogFactory.getLog(getClass());

    private StatusServiceImpl statusService;

    public StatusServiceDeploymentListener(StatusServiceImpl statusService) {
        this.statusService = statusService;
    }

    /**
     * Runs once the deployment service reports that startup has finished. Until then, ping answers
     * only STATUS_SERVICE_DISABLED, and nothing here or in the service resets that flag.
     */
    public void onAfterStartup() {
    	statusService.enable();
        if (logger.isInfoEnabled()) {
            logger.info("The MMC Agent Status Service is now enabled!");
        }
    }

}
