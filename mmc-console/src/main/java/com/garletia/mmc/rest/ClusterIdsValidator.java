/*
 * Checks that the cluster ids named in a DeploymentRequest belong to known clusters and records
 * them on the deployment. validate compares the ids against those returned by
 * ClusterManager.listAll, and translate adds each accepted id to the deployment's latest version.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.rest.dto.DeploymentRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.ee.common.dto.Deployment;

public class ClusterIdsValidator implements FieldValidator<Deployment>{

	private ClusterManager clusterManager;
	
	@Override
	public Set<String> validate(RestRequest r) throws NotValidIdException, NotValidNameException, NotValidRequestForFieldValidator {
		if (r instanceof DeploymentRequest){
			// Any other request type is rejected with NotValidRequestForFieldValidator.
			return this.validate(((DeploymentRequest) r).getClusters());
		} else {
			throw new NotValidRequestForFieldValidator();
		}
	}

	public Set<String> validate(Set<String> ids) throws NotValidIdException, NotValidNameException {
		if ((ids != null) && (!ids.isEmpty())){
			// If listAll throws, this empty list stays in place and the first id checked fails
			// with NotValidIdException.
			List<Cluster> currentClusters = new ArrayList<Cluster>();
			try {
				currentClusters = clusterManager.listAll();
			} catch (Exception e) {
			}
			List<String> currentClustersIds = new ArrayList<String>();
			for (Cluster c : currentClusters){
				currentClustersIds.add(c.getId());
			}
			for (String id : ids){
				// The first unknown id ends validation; e.g. known clusters c1 and c2 with ids c1
				// and c3 throw for c3. When several ids are unknown, the set's iteration order
				// decides which one is reported.
				if (!currentClustersIds.contains(id))
					throw new NotValidIdException(id,NotValidIdException.NotValidIdType.CLUSTER_ID);
			}
			return ids;
		} else {
			// Null or empty input gives null, and translate then adds nothing.
			return null;
		}
		
		
	}

	@Override
	public void translate(Set<String> ids, Deployment deployment) {
		if (ids != null){
			for (String id : ids){
				// Ids are added as they are, with no lookup, so translate relies on validate
				// having already checked them.
				deployment.getLatest().addClusterId(id);
			}
		}
	}

	public ClusterManager getClusterManager() {
		return clusterManager;
	}

	public void setClusterManager(ClusterManager clusterManager) {
		this.clusterManager = clusterManager;
	}

}
