/*
 * Checks the application, cluster and server id fields of a RestRequest and copies them into a
 * Deployment through three injected FieldValidators, always in that order. validate only runs the
 * checks. fromTo validates each field again and passes the validated value to translate, so it
 * does not depend on validate being called first. All three validators must be set before either
 * method runs.
 */
package com.garletia.mmc.rest;

import org.mule.galaxy.ee.common.dto.Deployment;

public class CreateDeploymentRequestManager implements RequestManager<Deployment>{
	private FieldValidator<Deployment> applicationIdsValidator;
	private FieldValidator<Deployment> clusterIdsValidator;
	private FieldValidator<Deployment> serverIdsValidator;

	/**
	 * The first validator that throws stops the sequence, so later fields are not checked.
	 */
	@Override
	public void validate(RestRequest r) throws NotValidNameException,	NotValidIdException, NotValidRequestForFieldValidator {
		applicationIdsValidator.validate(r);
		clusterIdsValidator.validate(r);
		serverIdsValidator.validate(r);
	}

	@Override
	public void fromTo(RestRequest r, Deployment t) throws NotValidIdException, NotValidNameException, NotValidRequestForFieldValidator {
		// Each field is translated right after its own check. If cluster ids fail, application ids
		// have already been written into t and the Deployment is left partly filled.
		applicationIdsValidator.translate(applicationIdsValidator.validate(r), t);
		clusterIdsValidator.translate(clusterIdsValidator.validate(r), t);
		serverIdsValidator.translate(serverIdsValidator.validate(r), t);
	}

	public FieldValidator<Deployment> getClusterIdsValidator() {
		return clusterIdsValidator;
	}

	public void setClusterIdsValidator(FieldValidator<Deployment> clusterIdsValidator) {
		this.clusterIdsValidator = clusterIdsValidator;
	}

	public FieldValidator<Deployment> getServerIdsValidator() {
		return serverIdsValidator;
	}

	public void setServerIdsValidator(FieldValidator<Deployment> serverIdsValidator) {
		this.serverIdsValidator = serverIdsValidator;
	}

	public void setapplicationIdsValidator(
			FieldValidator<Deployment> applicationIdsValidator) {
		this.applicationIdsValidator = applicationIdsValidator;
	}

	public FieldValidator<Deployment> getapplicationIdsValidator() {
		return applicationIdsValidator;
	}
}
