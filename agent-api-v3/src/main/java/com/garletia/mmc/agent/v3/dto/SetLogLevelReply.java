package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply holding two lists of log level assignments, new and previous, for one application.
 */
public class SetLogLevelReply extends AgentReply implements Serializable
{

    /**
     * @uml.property  name="serialVersionUID"
     */
    private static final long serialVersionUID = 1L;

    /**
     * @uml.property  name="applicationName"
     */
    private String applicationName;

    /**
     * @uml.property  name="newAssignments"
     */
    private List<LogLevelAssignment> newAssignments;

    /**
     * @uml.property  name="previousAssignments"
     */
    private List<LogLevelAssignment> previousAssignments;

    public SetLogLevelReply()
    {
        super();
        // Both lists start empty rather than null, so callers can add to them right away. The
        // setters can still replace them with null.
        this.newAssignments = new ArrayList<LogLevelAssignment>();
        this.previousAssignments = new ArrayList<LogLevelAssignment>();
    }

    /**
     * Getter of the property <tt>applicationName</tt>
     * @return  Returns the applicationName.
     * @uml.property  name="applicationName"
     */
    public String getApplicationName()
    {
        return applicationName;
    }

    /**
     * Setter of the property <tt>applicationName</tt>
     * @param applicationName  The applicationName to set.
     * @uml.property  name="applicationName"
     */
    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    /**
     * Getter of the property <tt>newAssignments</tt>
     * @return  Returns the newAssignments.
     * @uml.property  name="newAssignments"
     */
    public List<LogLevelAssignment> getNewAssignments()
    {
        // Returns the stored list itself, so adding to the result changes this reply.
        return newAssignments;
    }

    /**
     * Setter of the property <tt>newAssignments</tt>
     * @param newAssignments  The newAssignments to set.
     * @uml.property  name="newAssignments"
     */
    public void setNewAssignments(List<LogLevelAssignment> newAssignments)
    {
        // Keeps the caller's list by reference, without a copy. Passing null drops the empty
        // default.
        this.newAssignments = newAssignments;
    }

    /**
     * Getter of the property <tt>previousAssignments</tt>
     * @return  Returns the previousAssignments.
     * @uml.property  name="previousAssignments"
     */
    public List<LogLevelAssignment> getPreviousAssignments()
    {
        return previousAssignments;
    }

    /**
     * Setter of the property <tt>previousAssignments</tt>
     * @param previousAssignments  The previousAssignments to set.
     * @uml.property  name="previousAssignments"
     */
    public void setPreviousAssignments(List<LogLevelAssignment> previousAssignments)
    {
        this.previousAssignments = previousAssignments;
    }
}
