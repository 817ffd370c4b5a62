/*
 * Exposes a server's environment variables, JVM startup arguments, system properties, runtime info
 * and system info by delegating each call to the v3 or v2 agent system service. Every method
 * repeats the test getServer().isAtLeastMule3(), so the choice is made on each call from the
 * current server and not once at wiring time. Results and exceptions pass through unchanged, and
 * both services must be injected through the setters first.
 */
package com.garletia.mmc.adaptor;

import com.garletia.common.agent.system.RuntimeInformation;
import com.garletia.common.agent.system.SystemInformation;
import com.garletia.mmc.agent.v3.service.SystemService;

import java.util.Map;

public class SystemServiceAdaptor extends AbstractServiceAdaptor implements SystemService {

  private com.garletia.mmc.agent.v2.service.SystemService systemService2;
  private SystemService systemService3;

  @Override
  public Map<String, String> getEnvironmentVariables() throws Exception {
    // Both service versions return the same common types here, so unlike the wrapper manager
    // adaptor this branch needs no conversion.
    if (getServer().isAtLeastMule3()) {
      return systemService3.getEnvironmentVariables();
    } else {
      return systemService2.getEnvironmentVariables();
    }
  }

  @Override
  public Map<String, String> getJvmStartupArgs() throws Exception {
    if (getServer().isAtLeastMule3()) {
      return systemService3.getJvmStartupArgs();
    } else {
      return systemService2.getJvmStartupArgs();
    }
  }

  @Override
  public Map<String, String> getSystemProperties() throws Exception {
    if (getServer().isAtLeastMule3()) {
      return systemService3.getSystemProperties();
    } else {
      return systemService2.getSystemProperties();
    }
  }

  @Override
  public RuntimeInformation getRuntimeInfo() throws Exception {
    if (getServer().isAtLeastMule3()) {
      return systemService3.getRuntimeInfo();
    } else {
      return systemService2.getRuntimeInfo();
    }
  }

  @Override
  public SystemInformation getSysInfo() throws Exception {
    if (getServer().isAtLeastMule3()) {
      return systemService3.getSysInfo();
    } else {
      return systemService2.getSysInfo();
    }
  }

  public void setSystemService2(com.garletia.mmc.agent.v2.service.SystemService systemService2) {
    this.systemService2 = systemService2;
  }

  public void setSystemService3(SystemService systemService3) {
    this.systemService3 = systemService3;
  }

}
