package com.garletia.mmc.agent.v3.dto;

public class SimpleFlowInfo extends BaseFlowInfo
{

    /**
     * @uml.property  name="serialVersionUID"
     */
    private static final long serialVersionUID = 1L;

    /**
     * Getter of the property <tt>endpoint</tt>
     * @return  Returns the endpoint.
     * @uml.property  name="endpoint"
     */
    public EndpointInfo getEndpoint()
    {
        // The endpoint is kept as the parent's message source. A source of any other type set
        // through the parent makes this cast throw ClassCastException.
        return (EndpointInfo) super.getMessageSource();
    }

    /**
     * Setter of the property <tt>endpoint</tt>
     * @param endpointInfo  The endpoint to set.
     * @uml.property  name="endpoint"
     */
    public void setEnpoint(EndpointInfo endpointInfo)
    {
        super.setMessageSource(endpointInfo);
    }
}
