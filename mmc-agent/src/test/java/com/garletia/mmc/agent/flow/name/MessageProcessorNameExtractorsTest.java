/*
 * Checks how MessageProcessorNameExtractors picks a name for a message processor from an ordered
 * list of extractors, and how it recognises internal processors by class name. Each test builds
 * its extractors with the extractor helper, which fixes both the applicable type and the returned
 * name.
 */
package com.garletia.mmc.agent.flow.name;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.mule.api.processor.MessageProcessor;

public class MessageProcessorNameExtractorsTest {

    static class Echo implements MessageProcessor {
    }

    /**
     * Stub extractor that applies to the given type, ignores the processor and returns the given
     * name, null included.
     */
    private static MessageProcessorNameExtractor extractor(final Class<?> type, final String name) {
        return new MessageProcessorNameExtractor() {
            public Class<?> getApplicableType() {
                return type;
            }

            public String extract(MessageProcessor messageProcessor) {
                return name;
            }
        };
    }

    @Test
    public void firstApplicableExtractorGivingANameWins() {
        // Expected walk for an Echo: the String extractor does not apply, and the MessageProcessor
        // one applies but gives null. So the Echo one's "echo" is taken, and the default extractor
        // last in line is not needed.
        List<MessageProcessorNameExtractor> extractors = Arrays.asList(
            extractor(String.class, "never"), extractor(MessageProcessor.class, null),
            extractor(Echo.class, "echo"), new DefaultMessageProcessorNameExtractor());
        assertEquals("echo", MessageProcessorNameExtractors.extractName(new Echo(), extractors));
    }

    @Test(expected = IllegalArgumentException.class)
    public void noApplicableExtractorIsAnError() {
        MessageProcessorNameExtractors.extractName(new Echo(),
            Collections.singletonList(extractor(String.class, "never")));
    }

    @Test
    public void internalProcessorsAreKnownByClassName() {
        assertTrue(MessageProcessorNameExtractors.isInternal(new Echo(), Collections.singleton(Echo.class.getName())));
        // Only the fully qualified class name matches; the simple name "Echo" does not.
        assertFalse(MessageProcessorNameExtractors.isInternal(new Echo(), Collections.singleton("Echo")));
    }
}
