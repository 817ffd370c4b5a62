/*
 * A reflection-based DAO for ServiceFavorite records stored under "serviceFavorites", set up
 * entirely through its parent constructor.
 */
package com.garletia.mmc.favorite;

import com.garletia.mmc.ServiceFavorite;

import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;

public class ServiceFavoriteDaoImpl extends AbstractReflectionDao<ServiceFavorite> {

    public ServiceFavoriteDaoImpl() throws Exception {
        super(ServiceFavorite.class, "serviceFavorites", true);
    }
}
