package com.alvorio.framework;

import com.alvorio.cl.EUserException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The optional parts some screens and devices need (chart library, embedded browser, native
 * device libraries). checkFrameworks makes sure each named part is there and started before the
 * caller uses it; a missing part stops the caller with a message naming it.
 */
public class FrameworkManager {

    /** One optional part. */
    public interface IFramework {
        /** Checks that the part is installed and starts it; throws when it cannot be used. */
        void init();
    }

    private static final Map<String, IFramework> frameworks = new HashMap<>();
    private static final Set<String> initialized = new HashSet<>();

    static {
        register(new FwkChart());
        register(new FwkCommon());
        register(new FwkDjNative());
        register(new FwkStimareLibUSB());
        register(new FwkVGSDevConnector());
    }

    /** Makes the part known under its class's simple name. */
    private static synchronized void register(IFramework fwk) {
        frameworks.put(fwk.getClass().getSimpleName(), fwk);
    }

    /** Starts each named part once; throws EUserException for a part that is unknown or missing. */
    public static synchronized void checkFrameworks(String[] names) {
        for (String name : names) {
            if (initialized.contains(name))
                continue;
            IFramework fwk = frameworks.get(name);
            if (fwk == null)
                throw new EUserException("Unknown framework: " + name);
            try {
                fwk.init();
            } catch (EUserException e) {
                throw e;
            } catch (Throwable t) {
                throw new EUserException("Framework " + name + " not available: " + t.getMessage(), t);
            }
            initialized.add(name);
        }
    }

    /** Throws when the class is not on the class path. */
    static void requireClass(String framework, String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new EUserException("Framework " + framework + " not installed (" + className + " missing)");
        }
    }

    /** Throws when the native library is not in the libraries folder. */
    static void requireLibrary(String framework, String fileName) {
        java.io.File f = new java.io.File(com.alvorio.library.CFG.getDir_Libraries(), fileName);
        if (!f.exists())
            throw new EUserException("Framework " + framework + " not installed (" + f.getAbsolutePath() + " missing)");
    }
}
