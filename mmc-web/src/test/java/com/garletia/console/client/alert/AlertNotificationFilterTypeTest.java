/*
 * Tests that fromString finds each filter type by its shown text, here "Severity" and "Server",
 * and refuses the constant name "SEVERITY" and null.
 */
package com.garletia.console.client.alert;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AlertNotificationFilterTypeTest {

    @Test
    public void filterTypesAreFoundByTheirShownName() {
        assertSame(AlertNotificationFilterType.SEVERITY, AlertNotificationFilterType.fromString("Severity"));
        assertSame(AlertNotificationFilterType.SERVER, AlertNotificationFilterType.fromString("Server"));
    }

    /**
     * Any unchecked exception passes this test, whereas null must raise IllegalArgumentException
     * or a subclass of it.
     */
    @Test(expected = RuntimeException.class)
    public void enumConstantNamesAreNotShownNames() {
        AlertNotificationFilterType.fromString("SEVERITY");
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullIsRefused() {
        AlertNotificationFilterType.fromString(null);
    }
}
