package com.garletia.mmc.repository;

import java.io.InputStream;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.repository.rpc.WPolicyException;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

/**
 * This interface encapsulates access to the Galaxy repository
 *
 */
public interface RepositoryService
{
    /**
    * service to upload an application to galaxy
    *
    * @param name the name of the application
    * @param fileStream the contents of the file to upload
    * @param version the version for uploaded file
    * @return the ID of the added item. Use galaxy's APIs to load the item when needed
    * @throws ItemExistsException
    * @throws ItemNotFoundException
    * @throws RPCException
    * @throws WPolicyException
    * @throws NotFoundException
    */
    String uploadApplication(String name, InputStream fileStream, String version)
            throws ItemExistsException, ItemNotFoundException, RPCException, WPolicyException, NotFoundException;

    /**
    * service to remove an application from galaxy
    *
    * @param appId the app id to be removed
    * @throws RPCException
    * @throws ItemNotFoundException
    * @throws WPolicyException
    */
    void removeApplication(String appId) throws RPCException, ItemNotFoundException, WPolicyException;
}
