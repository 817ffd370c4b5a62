package com.garletia.mmc.agent.v3.dto;

/**
 * A simple service flow, with its kind and the type of its component.
 */
public class SimpleServiceInfo extends BaseFlowInfo {
    private static final long serialVersionUID = 1L;

    /**
     * Null until set; the kind is an enum, while componentType is a free-form string.
     */
    private Type type;
    private String componentType;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    /**
     * The kind of a simple service.
     */
    public static enum Type {
        DIRECT, JAX_WS, JAX_RS
    }
}
