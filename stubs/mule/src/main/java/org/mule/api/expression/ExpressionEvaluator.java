/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.expression;

import org.mule.api.MuleMessage;

public interface ExpressionEvaluator
{
    String getName();

    Object evaluate(String expression, MuleMessage message);
}
