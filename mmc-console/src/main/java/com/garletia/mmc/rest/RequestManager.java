/*
 * Contract for checking a RestRequest with validate and then copying its values onto a target of
 * type T with fromTo.
 */
package com.garletia.mmc.rest;

public interface RequestManager <T> {

	void validate(RestRequest request) throws NotValidNameException, NotValidIdException, NotValidRequestForFieldValidator;
	void fromTo(RestRequest request, T deployment) throws NotValidNameException, NotValidIdException, NotValidRequestForFieldValidator;
	
}
