/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.expression;

import org.mule.api.MuleMessage;

/**
 * Evaluates expressions with the evaluator of the given name.
 */
public interface ExpressionManager
{
    Object evaluate(String expression, String evaluator, MuleMessage message, boolean failIfNull);
}
