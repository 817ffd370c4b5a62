/*
 * Catch-all serializer for any payload object, producing a String: the object's own toString when
 * Utils reports one defined, otherwise a reflective multi-line dump of its fields.
 */
package com.garletia.mmc.agent.audit.transformer;

import com.garletia.common.agent.util.Utils;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ObjectPayloadSerializer implements PayloadSerializer<Object>
{

    @Override
    public Class<Object> getApplicableType()
    {
        return Object.class;
    }

    @Override
    public Serializable serialize(Object payload, String encoding)
    {
        if (Utils.isToStringDefined(payload))
        {
            return payload.toString();
        }
        // The reflective dump lists field values, which the inherited Object.toString (class name
        // and hash) would not show.
        return ToStringBuilder.reflectionToString(payload, ToStringStyle.MULTI_LINE_STYLE);
    }

}
