package org.mule.galaxy.ee.common.dto;

/**
 * An object edited in a form by its name, and stored under its id.
 */
public interface Bean extends Identifiable
{
    /**
     * Setter for the id this bean is stored under.
     */
    void setId(String id);

    String getName();

    void setName(String name);
}
