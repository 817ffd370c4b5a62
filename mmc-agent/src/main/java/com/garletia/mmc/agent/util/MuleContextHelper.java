/*
 * Picks the Mule context for an optional application name, falling back to the caller's context
 * when no name is given.
 */
package com.garletia.mmc.agent.util;

import org.mule.api.MuleContext;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;
import org.mule.util.StringUtils;

public final class MuleContextHelper {

  private MuleContextHelper() {
  }

  public static MuleContext getContext(String applicationName, MuleContext context, DeploymentService deploymentService) {
    // A null, empty or whitespace-only name counts as blank.
    if (StringUtils.isBlank(applicationName)) {
      return context;
    }
    Application application = deploymentService.findApplication(applicationName);
    // An unknown application name throws rather than returning null or the default context, so
    // callers never get a context for the wrong application.
    if (application == null) {
      throw new RuntimeException(new StringBuilder().append("Could not access Application <").append(applicationName)
          .append(">").toString());
    }
    return application.getMuleContext();
  }

}
