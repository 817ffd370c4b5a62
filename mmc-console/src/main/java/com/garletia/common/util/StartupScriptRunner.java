/*
 * Runs a startup script through a Galaxy ScriptManager, either on the calling thread or on a new
 * thread. The location defaults to init.groovy and a relative path is resolved against the base
 * directory. A missing file is skipped without a message, and any failure is logged only at info
 * level. By default the script file is deleted after a successful run, and scriptManager must be
 * set before either run method is called.
 */
package com.garletia.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.script.ScriptManager;
import org.mule.galaxy.util.SecurityUtils;

public class StartupScriptRunner {

    private final Log logger = LogFactory.getLog(getClass());

    private ScriptManager scriptManager;
    private String scriptLocation = "init.groovy";
    private boolean deleteWhenFinished = true;

    /**
     * Returns at once; because runScript catches its own exceptions, errors on the new thread show
     * up only in the log.
     */
    public void runScriptAsync() {
        Runnable runnable = new Runnable() {
            public void run() {
                runScript();
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    public void runScript() {

        try {
            File script = new File(scriptLocation);
            // A relative location is resolved against getBaseDirectory; with the default base,
            // init.groovy becomes the working directory plus /./init.groovy.
            if (!script.isAbsolute()) {
                String base = getBaseDirectory();
                script = new File(new File(base), scriptLocation);
            }
            if (script.exists()) {
                runScript(script);
            }
        } catch (Exception e) {
            logger.info("Error invoking startup script.", e);
        }
    }

    /**
     * Overriding this changes where relative script locations are resolved.
     */
    protected String getBaseDirectory() {
        return new File(".").getAbsolutePath();
    }

    private void runScript(File script) throws IOException, RegistryException {
        // The single-argument FileUtils read decodes the file with the platform default charset.
        String scriptText = FileUtils.readFileToString(script);

        try {
            // Privileged mode is opened before the script runs and is always closed in finally,
            // even when execution throws.
            SecurityUtils.startDoPrivileged();

            String result = scriptManager.execute(scriptText);
            logger.info("Invoked startup script successfully: " + result);
            // Deletion happens only after execute returns without throwing, so a failing script
            // stays on disk.
            if (deleteWhenFinished) {
                script.delete();
            }
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public void setScriptLocation(String scriptLocation) {
        this.scriptLocation = scriptLocation;
    }

    public void setScriptManager(ScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }

    public boolean isDeleteWhenFinished() {
        return deleteWhenFinished;
    }

    public void setDeleteWhenFinished(boolean deleteWhenFinished) {
        this.deleteWhenFinished = deleteWhenFinished;
    }
}
