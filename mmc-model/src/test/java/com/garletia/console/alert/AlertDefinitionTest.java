/*
 * Tests how an alert definition sorts its destinations by type into separate id lists, how it
 * handles a null destination list, and that an unknown destination type name is rejected.
 */
package com.garletia.console.alert;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination.DestinationType;

public class AlertDefinitionTest
{
    @Test
    public void splitsDestinationsByType()
    {
        AlertDefinition definition = new AlertDefinition();
        definition.setServerTypeDestinations(Arrays.asList(
                new ServerTypeDestination("s1", DestinationType.SERVER),
                new ServerTypeDestination("g1", DestinationType.GROUP),
                new ServerTypeDestination("c1", DestinationType.CLUSTER),
                new ServerTypeDestination("s2", DestinationType.SERVER)));

        // Server ids keep their input order, s1 then s2, with the group and cluster entries
        // skipped between them.
        assertEquals(Arrays.asList("s1", "s2"), definition.getServerIds());
        assertEquals(Arrays.asList("g1"), definition.getServerGroupIds());
        assertEquals(Arrays.asList("c1"), definition.getServerClusterIds());
    }

    @Test
    public void noDestinationsMeansNoIds()
    {
        AlertDefinition definition = new AlertDefinition();
        definition.setServerTypeDestinations(null);

        // A null destination list must give an empty id list, not null, since size() is called on
        // it directly.
        assertEquals(0, definition.getServerIds().size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownDestinationTypeIsRejected()
    {
        // An unknown name must raise IllegalArgumentException rather than return null or a default
        // type.
        AlertDestinationType.fromString("Pager");
    }
}
