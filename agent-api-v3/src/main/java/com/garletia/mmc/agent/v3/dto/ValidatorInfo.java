package com.garletia.mmc.agent.v3.dto;

/**
 * Flow information for a validator. Unlike SimpleFlowInfo, its outbound endpoint is a field of its
 * own rather than the parent's message source. The filter type and the ack and nack expressions
 * are plain strings, stored without parsing or checking, and are null until set.
 */
public class ValidatorInfo extends BaseFlowInfo
{

    /**
     * @uml.property  name="serialVersionUID"
     */
    private static final long serialVersionUID = 1L;

    /**
     * @uml.property  name="outboundEndpoint"
     */
    private EndpointInfo outboundEndpoint;

    /**
     * @uml.property  name="validationFilterType"
     */
    private String validationFilterType;

    /**
     * @uml.property  name="ackExpression"
     */
    private String ackExpression;

    /**
     * @uml.property  name="nackExpression"
     */
    private String nackExpression;

    /**
     * Getter of the property <tt>outboundEndpoint</tt>
     * @return  Returns the outboundEndpoint.
     * @uml.property  name="outboundEndpoint"
     */
    public EndpointInfo getOutboundEndpoint()
    {
        return outboundEndpoint;
    }

    /**
     * Setter of the property <tt>outboundEndpoint</tt>
     * @param outboundEndpoint  The outboundEndpoint to set.
     * @uml.property  name="outboundEndpoint"
     */
    public void setOutboundEndpoint(EndpointInfo outboundEndpoint)
    {
        // Kept by reference. The endpoint must be serializable for this object to serialize.
        this.outboundEndpoint = outboundEndpoint;
    }

    /**
     * Getter of the property <tt>validationFilterType</tt>
     * @return  Returns the validationFilterType.
     * @uml.property  name="validationFilterType"
     */
    public String getValidationFilterType()
    {
        return validationFilterType;
    }

    /**
     * Setter of the property <tt>validationFilterType</tt>
     * @param validationFilterType  The validationFilterType to set.
     * @uml.property  name="validationFilterType"
     */
    public void setValidationFilterType(String validationFilterType)
    {
        this.validationFilterType = validationFilterType;
    }

    /**
     * Getter of the property <tt>ackExpression</tt>
     * @return  Returns the ackExpression.
     * @uml.property  name="ackExpression"
     */
    public String getAckExpression()
    {
        return ackExpression;
    }

    /**
     * Setter of the property <tt>ackExpression</tt>
     * @param ackExpression  The ackExpression to set.
     * @uml.property  name="ackExpression"
     */
    public void setAckExpression(String ackExpression)
    {
        this.ackExpression = ackExpression;
    }

    /**
     * Getter of the property <tt>nackExpression</tt>
     * @return  Returns the nackExpression.
     * @uml.property  name="nackExpression"
     */
    public String getNackExpression()
    {
        return nackExpression;
    }

    /**
     * Setter of the property <tt>nackExpression</tt>
     * @param nackExpression  The nackExpression to set.
     * @uml.property  name="nackExpression"
     */
    public void setNackExpression(String nackExpression)
    {
        this.nackExpression = nackExpression;
    }
}
