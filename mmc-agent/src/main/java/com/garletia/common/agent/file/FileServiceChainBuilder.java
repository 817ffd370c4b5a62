/*
 * Spring factory bean that turns a flat list of services into a chain and exposes the first
 * element as the entry point. The linking happens in afterPropertiesSet, which Spring calls after
 * the properties are set. getObject does no linking of its own. A null list is rejected by the
 * setter, and an empty one is rejected when linking.
 */
package com.garletia.common.agent.file;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Builds the file service chain from a simple list of file services, so the
 * chain can be declared in a flat style.
 *
 */
public class FileServiceChainBuilder implements InitializingBean, FactoryBean {

	private List<ChainedFileService> serviceChain = new ArrayList<ChainedFileService>();
	
	public List<ChainedFileService> getServiceChain() {
		return serviceChain;
	}

	public void setServiceChain(List<ChainedFileService> serviceChain) {
		if (serviceChain == null) {
			throw new IllegalArgumentException("serviceChain can't be null");
		}
		this.serviceChain = serviceChain;
	}

	public void afterPropertiesSet() throws Exception {
		if (this.serviceChain == null || this.serviceChain.isEmpty()) {
			throw new IllegalStateException("Service chain hasn't been configured");
		}
		
		// Walks from the end: for [A, B, C] it sets B.next = C, then A.next = B. The last element
		// keeps whatever next it already had.
		for (int i = this.serviceChain.size() - 1; i > 0; i--) {
			ChainedFileService current = this.serviceChain.get(i);
			ChainedFileService previous = this.serviceChain.get(i - 1);
			previous.setNext(current);
		}
	}
	
	/**
	 * Returns the same head instance on every call, which matches isSingleton returning true.
	 */
	public Object getObject() throws Exception {
		return this.serviceChain.get(0);
	}

	public Class getObjectType() {
		return ChainedFileService.class;
	}

	public boolean isSingleton() {
		return true;
	}
}
