/*
 * Checks that the application ids named in a DeploymentRequest exist, then copies their
 * descriptors into the deployment. validate only accepts a DeploymentRequest and looks up each id
 * in the ApplicationDAO. translate then fetches the descriptors again and adds them to the
 * deployment's latest version.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.deployment.ApplicationDAO;
import com.garletia.mmc.rest.dto.DeploymentRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Deployment;

public class ApplicationIdsValidator implements FieldValidator<Deployment> {
	
	private ApplicationDAO applicationDAO;

	@Override
	public Set<String> validate(RestRequest r) throws NotValidIdException, NotValidNameException, NotValidRequestForFieldValidator {
		if (r instanceof DeploymentRequest){
			
			// Any other request type is rejected with NotValidRequestForFieldValidator.
			return this.validate(((DeploymentRequest) r).getApplications());
		} else {
			throw new NotValidRequestForFieldValidator();
		}
	}

	public Set<String> validate(Set<String> ids) throws NotValidIdException, NotValidNameException {
		if (ids != null && !ids.isEmpty()){
			for (String id : ids){
				try {
					// The lookup result is discarded; the call serves only to raise
					// NotFoundException, which ends validation at the first unknown id.
					applicationDAO.get(id);
				} catch (RegistryException e) {
				} catch (NotFoundException e) {
					throw new NotValidIdException(id,NotValidIdException.NotValidIdType.APPLICATION_ID);
				}
			}
			// The same set is returned, so translate receives exactly the ids that were checked.
			return ids; 
		} else {
			// An empty set is treated like null, and translate does nothing when given null.
			return null;
		}
	}

	public ApplicationDAO getApplicationDAO() {
		return applicationDAO;
	}

	public void setApplicationDAO(ApplicationDAO applicationDAO) {
		this.applicationDAO = applicationDAO;
	}
	
	@Override
	public void translate(Set<String> ids, Deployment deployment) {
		if (ids != null){
			// Descriptors are collected first and ids whose lookup throws are skipped, so only
			// successfully fetched applications reach the deployment.
			List<ApplicationDescriptor> apps = new ArrayList<ApplicationDescriptor>();
			for (String id : ids){
				try {
					ApplicationDescriptor app = applicationDAO.get(id);
					apps.add(app);
				} catch (Exception e) {
				}
			}
			for (ApplicationDescriptor ap : apps){
				// Each descriptor is added to the object returned by getLatest().
				deployment.getLatest().addApplication(ap);
			}
		}
		
	}

}
