/*
 * Contract for the wrapper manager: read its info, then restart or stop it. The control calls
 * declare WrapperNotEnabledException for when no wrapper is enabled.
 */
package com.garletia.mmc.agent.v2.service;

import com.garletia.mmc.agent.v2.dto.WrapperManagerInfo;
import com.garletia.mmc.agent.v2.exception.WrapperNotEnabledException;

public interface WrapperManagerService {

    public WrapperManagerInfo getInfo() throws Exception;

    public void restart() throws WrapperNotEnabledException, Exception;

    public void stop() throws WrapperNotEnabledException, Exception;

    /**
     * Overload that also passes an exit code to the stop request.
     */
    public void stop(int exitCode) throws WrapperNotEnabledException, Exception;

}
