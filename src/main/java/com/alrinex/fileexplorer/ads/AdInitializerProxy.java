/*
 * Setup hook a provider implements, called right after the facade constructs it.
 */
package com.alrinex.fileexplorer.ads;

public interface AdInitializerProxy {
    void initializeModule();
}
