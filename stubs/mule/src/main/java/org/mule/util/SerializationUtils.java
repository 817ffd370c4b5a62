/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public final class SerializationUtils
{
    private SerializationUtils()
    {
    }

    /**
     * Reads one serialized object, resolving its classes with the given class loader.
     */
    public static Object deserialize(InputStream is, final ClassLoader classLoader)
    {
        try
        {
            ObjectInputStream in = new ObjectInputStream(is)
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    try
                    {
                        return Class.forName(desc.getName(), false, classLoader);
                    }
                    catch (ClassNotFoundException e)
                    {
                        return super.resolveClass(desc);
                    }
                }
            };
            return in.readObject();
        }
        catch (IOException e)
        {
            // Unlike the runtime's SerializationUtils, which wraps such failures in
            // SerializationException and closes the stream, this stub throws IllegalStateException
            // and leaves the stream open.
            throw new IllegalStateException("Cannot deserialize", e);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("Cannot deserialize", e);
        }
    }
}
