/*
 * Data access for dashboard portlet definitions, adding lookups of a user's global portlets and of
 * the portlets tied to one server to the generic Dao operations.
 */
package com.garletia.console.dashboard;

import com.garletia.console.portlet.PortletDefinition;

import java.util.List;

import org.mule.galaxy.Dao;
import org.mule.galaxy.security.User;

public interface PortletDefinitionDao extends  Dao<PortletDefinition> {

    List<PortletDefinition> getGlobalPortlets(User user);

    List<PortletDefinition> getServerPortlets(String serverId, User user);

}
