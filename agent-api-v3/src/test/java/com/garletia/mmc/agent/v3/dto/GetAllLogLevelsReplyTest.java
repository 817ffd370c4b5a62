/*
 * Checks that GetAllLogLevelsReply turns its list of scope-to-level assignments into a map whose
 * keys iterate in scope order.
 */
package com.garletia.mmc.agent.v3.dto;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class GetAllLogLevelsReplyTest {

    /**
     * Builds one assignment of a log level to a scope through its setters.
     */
    private static LogLevelAssignment assignment(String scope, String level) {
        LogLevelAssignment assignment = new LogLevelAssignment();
        assignment.setScope(scope);
        assignment.setLogLevel(level);
        return assignment;
    }

    @Test
    public void mappedLevelsAreSortedByScope() {
        GetAllLogLevelsReply reply = new GetAllLogLevelsReply();
        // "org.mule" is given before "com.acme", so the key order asserted below comes from
        // sorting and not from insertion.
        reply.setLogLevelAssignments(Arrays.asList(assignment("org.mule", "WARN"), assignment("com.acme", "DEBUG")));

        Map<String, String> levels = reply.getMappedLevels();

        assertEquals(Arrays.asList("com.acme", "org.mule"), new ArrayList<String>(levels.keySet()));
        assertEquals("DEBUG", levels.get("com.acme"));
        assertEquals("WARN", levels.get("org.mule"));
    }
}
