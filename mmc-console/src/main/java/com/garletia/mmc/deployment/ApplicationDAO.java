/*
 * Declares read and delete access to application descriptors: lookup by id, a full list, or one
 * page of the list given a start offset and a count. Deletion may also raise PolicyException.
 */
package com.garletia.mmc.deployment;

import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.util.List;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.policy.PolicyException;

public interface ApplicationDAO
{
    ApplicationDescriptor get(String id) throws RegistryException, NotFoundException;

    List<ApplicationDescriptor> list() throws RegistryException, NotFoundException;

    PagingLoadResult<ApplicationDescriptor> list(int start, int count) throws RegistryException, NotFoundException;

    void delete(String id) throws RegistryException, NotFoundException, PolicyException;
}
