package com.garletia.mmc.agent.v3.service;

import com.garletia.mmc.agent.v3.dto.WrapperManagerInfo;
import com.garletia.mmc.agent.v3.exception.WrapperNotEnabledException;

/**
 * Manages execution while being wrapped by Java Service Wrapper.
 */
public interface WrapperManagerService {

    /**
     * Retrieves information specific to the executing Java Service Wrapper.
     *
     * @return information specific to the executing Java Service Wrapper
     * @throws WrapperNotEnabledException If wrapper access is not enabled.
     */
    WrapperManagerInfo getInfo() throws Exception;

    /**
     * Restarts the Java Service Wrapper.
     *
     * @throws WrapperNotEnabledException If wrapper access is not enabled.
     */
    void restart() throws WrapperNotEnabledException, Exception;

    /**
     * Stops the Java Service Wrapper.
     *
     * @throws WrapperNotEnabledException If wrapper access is not enabled.
     */
    void stop() throws WrapperNotEnabledException, Exception;

    /**
     * Stops the Java Service Wrapper.
     *
     * @param exitCode preferred exit code
     * @throws WrapperNotEnabledException If wrapper access is not enabled.
     */
    void stop(int exitCode) throws WrapperNotEnabledException, Exception;

}
