/*
 * Gives one v3-shaped wrapper manager API over servers that may run either agent version. For v3
 * servers, calls go straight to the v3 service. For older servers, calls go to the v2 service, and
 * both its DTO and its WrapperNotEnabledException are converted into the v3 types, so callers
 * never handle v2 classes. The two final converters are used only on that v2 path, and both
 * services must be set before any call.
 */
package com.garletia.mmc.adaptor;

import com.garletia.mmc.agent.v3.dto.WrapperManagerInfo;
import com.garletia.mmc.agent.v3.service.WrapperManagerService;

public class WrapperManagerServiceAdaptor extends AbstractServiceAdaptor implements WrapperManagerService {

  private com.garletia.mmc.agent.v2.service.WrapperManagerService wrapperManagerService2;
  private WrapperManagerService wrapperManagerService3;

  @Override
  public WrapperManagerInfo getInfo() throws Exception {
    if (getServer().isAtLeastMule3()) {
      return wrapperManagerService3.getInfo();
    } else {
      try {
        // The v2 DTO is a different class, so it is copied field by field into a new v3 DTO before
        // it is returned.
        return toWrapperManagerInfo3(wrapperManagerService2.getInfo());
      } catch (com.garletia.mmc.agent.v2.exception.WrapperNotEnabledException e) {
        // Rethrown as the v3 exception type so the declared contract holds; any other exception
        // from the v2 call propagates unchanged.
        throw toWrapperNotEnabledException(e);
      }
    }
  }

  @Override
  public void restart() throws com.garletia.mmc.agent.v3.exception.WrapperNotEnabledException, Exception {
    // Uses the same dispatch as getInfo; on the v2 path only the not-enabled exception is
    // translated.
    if (getServer().isAtLeastMule3()) {
      wrapperManagerService3.restart();
    } else {
      try {
        wrapperManagerService2.restart();
      } catch (com.garletia.mmc.agent.v2.exception.WrapperNotEnabledException e) {
        throw toWrapperNotEnabledException(e);
      }
    }
  }

  @Override
  public void stop() throws com.garletia.mmc.agent.v3.exception.WrapperNotEnabledException, Exception {
    if (getServer().isAtLeastMule3()) {
      wrapperManagerService3.stop();
    } else {
      try {
        wrapperManagerService2.stop();
      } catch (com.garletia.mmc.agent.v2.exception.WrapperNotEnabledException e) {
        throw toWrapperNotEnabledException(e);
      }
    }
  }

  public void stop(int exitCode) throws com.garletia.mmc.agent.v3.exception.WrapperNotEnabledException, Exception {
    if (getServer().isAtLeastMule3()) {
      wrapperManagerService3.stop();
    } else {
      try {
        wrapperManagerService2.stop();
      } catch (com.garletia.mmc.agent.v2.exception.WrapperNotEnabledException e) {
        throw toWrapperNotEnabledException(e);
      }
    }
  }

  /**
   * Copies the twelve properties one to one with no defaulting; a null argument fails on the first
   * getter.
   */
  protected final WrapperManagerInfo toWrapperManagerInfo3(com.garletia.mmc.agent.v2.dto.WrapperManagerInfo wrapperManagerInfo) {
    WrapperManagerInfo wrapperManagerInfo3 = new WrapperManagerInfo();
    wrapperManagerInfo3.setBuildTime(wrapperManagerInfo.getBuildTime());
    wrapperManagerInfo3.setConsoleTitle(wrapperManagerInfo.getConsoleTitle());
    wrapperManagerInfo3.setControlledByNativeWrapper(wrapperManagerInfo.isControlledByNativeWrapper());
    wrapperManagerInfo3.setDebugEnabled(wrapperManagerInfo.isDebugEnabled());
    wrapperManagerInfo3.setHasShutdownHookBeenTriggered(wrapperManagerInfo.isHasShutdownHookBeenTriggered());
    wrapperManagerInfo3.setJavaPID(wrapperManagerInfo.getJavaPID());
    wrapperManagerInfo3.setJVMId(wrapperManagerInfo.getJVMId());
    wrapperManagerInfo3.setLaunchedAsService(wrapperManagerInfo.isLaunchedAsService());
    wrapperManagerInfo3.setProfessionalEdition(wrapperManagerInfo.isProfessionalEdition());
    wrapperManagerInfo3.setStandardEdition(wrapperManagerInfo.isStandardEdition());
    wrapperManagerInfo3.setVersion(wrapperManagerInfo.getVersion());
    wrapperManagerInfo3.setWrapperPID(wrapperManagerInfo.getWrapperPID());
    return wrapperManagerInfo3;
  }

  /**
   * Builds a fresh v3 exception, and the v2 instance passed in is not read.
   */
  protected final com.garletia.mmc.agent.v3.exception.WrapperNotEnabledException toWrapperNotEnabledException(com.garletia.mmc.agent.v2.exception.WrapperNotEnabledException wrapperNotEnabledException2) {
    return new com.garletia.mmc.agent.v3.exception.WrapperNotEnabledException();
  }

  public void setWrapperManagerService2(com.garletia.mmc.agent.v2.service.WrapperManagerService wrapperManagerService2) {
    this.wrapperManagerService2 = wrapperManagerService2;
  }

  public void setWrapperManagerService3(WrapperManagerService wrapperManagerService3) {
    this.wrapperManagerService3 = wrapperManagerService3;
  }

}
