/*
 * Stores portlet definitions through the reflection-based JCR DAO and supplies each user's
 * dashboard portlets. Global portlets are the user's definitions with no server id. The first time
 * a user has none, one portlet of each configured default type is created and saved. A flag is
 * then put in the user's properties and saved through the UserManager, which keeps defaults from
 * being created again. Server portlets are those matching both server id and user id.
 */
package com.garletia.console.dashboard;

import com.garletia.console.portlet.PortletDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;

public class PortletDefinitionDaoImpl extends AbstractReflectionDao<PortletDefinition> implements PortletDefinitionDao {

    /**
     * Once this user property is "true", an empty global list is returned as is, so a user who
     * removes every global portlet does not get defaults again.
     */
    private static final String PORTLETS_INITIALIZED = "portlets.initialized";
    private List<PortletDefinition> defaultPortlets;
    private UserManager userManager;
    /**
     * Types to create, in list order, for a user's first dashboard. If left empty, no portlets are
     * made, but the user is still flagged as initialized.
     */
    private List<String> defaultPortletTypes = new ArrayList<String>();

    public PortletDefinitionDaoImpl() throws Exception {
        super(PortletDefinition.class, "portletDefinitions", true);
    }

    public List<PortletDefinition> getGlobalPortlets(User user) {
        List<PortletDefinition> results = new ArrayList<PortletDefinition>();
        // Loads every definition of the user, then keeps in memory only those without a server id.
        for (PortletDefinition def : find("userId", user.getId())) {
            if (def.getServerId() == null) {
                results.add(def);
            }
        }
        // Defaults are created only when both conditions hold: no global portlets and no flag on
        // the user.
        if (results.size() == 0 && !arePortletsInitialized(user)) {
            return intializeDefaultPortlets(user);
        } else {
            return results;
        }
    }

    public List<PortletDefinition> intializeDefaultPortlets(User user) {
        List<PortletDefinition> portlets = new ArrayList<PortletDefinition>();

        for (String type : defaultPortletTypes) {
            portlets.add(createPortletDefinition(user, type));
        }
        // Set after the default portlets are saved, so later calls with an empty list skip
        // creation.
        user.getProperties().put(PORTLETS_INITIALIZED, "true");
        try {
            userManager.save(user);
        } catch (DuplicateItemException e) {
            // TODO no-op?
        } catch (NotFoundException e) {
            // TODO no-op?
        }
        return portlets;
    }

    private boolean arePortletsInitialized(User user) {
        // BooleanUtils.toBoolean gives false for a missing (null) property, so users without the
        // flag count as not initialized.
        return BooleanUtils.toBoolean((String) user.getProperties().get(PORTLETS_INITIALIZED));
    }

    private PortletDefinition createPortletDefinition(User user, String type) {
        PortletDefinition def = new PortletDefinition();
        def.setType(type);
        def.setUserId(user.getId());
        try {
            save(def);
        } catch (DuplicateItemException e) {
            // TODO no-op?
        } catch (NotFoundException e) {
            // TODO no-op?
        }
        return def;
    }

    public List<PortletDefinition> getServerPortlets(String serverId, User user) {
        Map<String, Object> criteria = new HashMap();
        criteria.put("serverId", serverId);
        criteria.put("userId", user.getId());
        // Both criteria must match, so only this user's portlets for this one server are returned.
        List<PortletDefinition> results = find(criteria);
        return results;
    }

    public List<PortletDefinition> getDefaultPortlets() {
        return defaultPortlets;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public List<String> getDefaultPortletTypes() {
        return defaultPortletTypes;
    }

    public void setDefaultPortletTypes(List<String> defaultPortletTypes) {
        this.defaultPortletTypes = defaultPortletTypes;
    }

}
