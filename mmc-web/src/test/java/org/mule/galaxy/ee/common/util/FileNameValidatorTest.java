/*
 * Tests that validate returns an error text for a name holding '/' and null for a plain name, with
 * null as the first argument.
 */
package org.mule.galaxy.ee.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileNameValidatorTest {

    private final FileNameValidator validator = new FileNameValidator();

    @Test
    public void aNameWithASlashIsRefused() {
        assertEquals("'/' is not allowed in file names.", validator.validate(null, "logs/mule.log"));
    }

    @Test
    public void aPlainNameIsAccepted() {
        assertNull(validator.validate(null, "mule-app.properties"));
    }
}
