/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.script;

import java.io.File;
import java.io.IOException;

import org.mule.galaxy.RegistryException;

/** Runs administration scripts and keeps the installed ones. */
public interface ScriptManager {

    /** Runs the script text and answers its result as text. */
    String execute(String scriptText) throws RegistryException;

    /** Stores the script file under its file name. */
    void installScript(File script) throws IOException, RegistryException;
}
