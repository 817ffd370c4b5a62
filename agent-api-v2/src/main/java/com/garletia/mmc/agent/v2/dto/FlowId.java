package com.garletia.mmc.agent.v2.dto;

import java.io.Serializable;

/**
 * Holds a Service's unique Id
 * 
 * The unique is the Service's name and optionally a reference to an application name
 * if the service is defined in an application.
 */
public class FlowId implements Serializable {
	private static final long serialVersionUID = 1L;

	private String application;
	private String name;
	
    /**
     * The no-argument and one-argument forms leave application null, for a service that stands
     * outside any application.
     */
    public FlowId() {}
    public FlowId(String name) {
    	this.name = name;
    }
    
    public FlowId(String application, String name) {
    	this.application = application;
    	this.name = name;
    }

    public String getApplication() {
		return application;
	}
    
    public void setApplication(String application) {
		this.application = application;
	}
    
    public String getName() {
		return name;
	}
    
    public void setName(String name) {
		this.name = name;
	}
   
    /**
     * Only null counts as outside an application; an empty application name still counts as
     * defined.
     */
    public boolean isDefinedInApplication() {
    	return application != null;
    }
    
    @Override
    public int hashCode() {
    	return name == null ? 0 : name.hashCode(); // an application left null on the other id matches any
    }

    @Override
	public boolean equals(Object object) {
		if(!(object instanceof FlowId)) {
			return false;
		}
		FlowId other = (FlowId) object;
		
		if(other.name != null && !other.name.equals(name)) {
			return false;
		}
		if(other.application != null && !other.application.equals(application)) {
			return false;
		}
		
		return true;
	}
    
    /**
     * Returns the flow id of the service in a readable format.
     * The format includes the application name if the service is defined in an application.
     */
    @Override
    public String toString() {
    	// With application "orders" and name "sync" this gives "sync (orders)"; without an
    	// application it is the name alone.
    	if(isDefinedInApplication()) {
    		return new StringBuilder(getName()).append(" (").append(getApplication()).append(")").toString();
    	}
    	return getName();
    }

}
