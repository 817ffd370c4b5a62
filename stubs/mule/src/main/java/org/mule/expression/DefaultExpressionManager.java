/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.expression;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.MuleMessage;
import org.mule.api.MuleRuntimeException;
import org.mule.api.expression.ExpressionEvaluator;
import org.mule.api.expression.ExpressionManager;
import org.mule.config.i18n.MessageFactory;

/**
 * Evaluates expressions with the evaluators registered with it, by name.
 */
public class DefaultExpressionManager implements ExpressionManager
{
    private final Map<String, ExpressionEvaluator> evaluators = new ConcurrentHashMap<String, ExpressionEvaluator>();

    public void registerEvaluator(ExpressionEvaluator evaluator)
    {
        evaluators.put(evaluator.getName(), evaluator);
    }

    @Override
    public Object evaluate(String expression, String evaluator, MuleMessage message, boolean failIfNull)
    {
        ExpressionEvaluator e = evaluators.get(evaluator);
        if (e == null)
        {
            // An unknown evaluator name throws MuleRuntimeException in this stub; Mule's manager
            // throws IllegalArgumentException here.
            throw new MuleRuntimeException(MessageFactory.createStaticMessage("No expression evaluator named " + evaluator));
        }
        Object result = e.evaluate(expression, message);
        if (result == null && failIfNull)
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage("Expression " + expression + " gave null"));
        }
        return result;
    }
}
