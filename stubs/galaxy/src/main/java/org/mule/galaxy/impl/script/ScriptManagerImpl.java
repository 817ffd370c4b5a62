/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.script;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.mule.galaxy.RegistryException;
import org.mule.galaxy.script.ScriptManager;

/**
 * Runs scripts through the JSR-223 engine of the configured language ("groovy" by default; the engine must be
 * on the class path), and keeps installed scripts in memory by name.
 */
public class ScriptManagerImpl implements ScriptManager {

    private final Map<String, String> scripts = new LinkedHashMap<String, String>();
    private String language = "groovy";

    public String execute(String scriptText) throws RegistryException {
        ScriptEngine engine = new ScriptEngineManager(getClass().getClassLoader()).getEngineByName(language);
        if (engine == null) {
            throw new RegistryException("No script engine for " + language);
        }
        try {
            return String.valueOf(engine.eval(scriptText));
        } catch (ScriptException e) {
            throw new RegistryException(e);
        }
    }

    public synchronized void installScript(File script) throws IOException, RegistryException {
        scripts.put(script.getName(), new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
    }

    public synchronized Map<String, String> getScripts() {
        return new LinkedHashMap<String, String>(scripts);
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
