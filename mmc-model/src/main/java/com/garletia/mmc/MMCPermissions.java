package com.garletia.mmc;

import java.util.ArrayList;
import java.util.List;

/**
 * Permissions for accessing MMC resources.
 */
public final class MMCPermissions
{
    /**
     * Permission for modifying pools.
     */
    public static final String POOL_MODIFY = "POOL_MODIFY";

    /**
     * Permission for listing flows.
     */
    public static final String FLOW_LIST = "FLOW_LIST";

    /**
     * Permission for taking actions on flows.
     */
    public static final String FLOW_CONTROL = "FLOW_CONTROL";

    /**
     * Permission to manage flow auditing
     */
    public static final String AUDIT_FLOW = "MANAGE_FLOW_AUDIT";

    /**
     * Permission for flow audit administration functions
     */
    public static final String AUDIT_FLOW_ADMIN_FUNCTIONS = "MANAGE_FLOW_AUDIT_ADMIN_FUNCTIONS";

    /**
     * The stored string, not the field name, is the permission value. APPLICATION_CONTROL holds
     * "APPLICATION_MANAGE" and AUDIT_FLOW holds "MANAGE_FLOW_AUDIT".
     */
    public static final String ENDPOINT_CONTROL = "ENDPOINT_CONTROL";

    public static final String APPLICATION_VIEW = "APPLICATION_VIEW";
    public static final String APPLICATION_CONTROL = "APPLICATION_MANAGE";

    /**
     * Contains all permissions.
     */
    public static final List<String> ALL = new ArrayList<String>();
    /**
     * Fills ALL in declaration order. Any new permission constant must also be added here, or it
     * will be missing from ALL.
     */
    static
    {
        ALL.add(POOL_MODIFY);
        ALL.add(FLOW_LIST);
        ALL.add(FLOW_CONTROL);
        ALL.add(AUDIT_FLOW);
        ALL.add(AUDIT_FLOW_ADMIN_FUNCTIONS);
        ALL.add(ENDPOINT_CONTROL);
        ALL.add(APPLICATION_VIEW);
        ALL.add(APPLICATION_CONTROL);
    }

    /**
     * Private constructor as this is a constant-only class.
     */
    private MMCPermissions()
    {
    }
}
