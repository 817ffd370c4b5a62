package com.garletia.mmc;

import org.junit.Test;

public class AuditMessagePairTest
{
    @Test(expected = IllegalArgumentException.class)
    public void pairNeedsABeforeOrAnAfterMessage()
    {
        new AuditMessagePair(null, null);
    }
}
