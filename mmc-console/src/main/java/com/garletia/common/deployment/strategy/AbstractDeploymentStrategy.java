/*
 * Stores the one Deployer that concrete strategies delegate to; construction rejects null, so
 * getDeployer, which subclasses cannot override, never returns null.
 */
package com.garletia.common.deployment.strategy;

import com.garletia.common.deployment.Deployer;

/**
 * A basic implementation to hold a reference to a Deployer
 */
public abstract class AbstractDeploymentStrategy implements DeploymentStrategy {
    private final Deployer deployer;

    public AbstractDeploymentStrategy(final Deployer deployer) {
        if (deployer == null)
            throw new NullPointerException("null deployer");

        this.deployer = deployer;
    }

    @Override
    public final Deployer getDeployer() {
        return deployer;
    }
    
}
