/*
 * Names the two server environments, TEST and PROD, that the SDK can target.
 */
package com.melvadex.libsmileid.model;

/**
 * Network settings of the SDK.
 */
public class SIDNetData {
    /**
     * The server environment the SDK talks to.
     */
    public enum Environment {
        TEST,
        PROD
    }
}
