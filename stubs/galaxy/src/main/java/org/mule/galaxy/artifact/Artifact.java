/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.artifact;

import java.io.IOException;
import java.io.InputStream;

/** The stored content of an uploaded file (an application archive). */
public interface Artifact {

    InputStream getInputStream() throws IOException;
}
