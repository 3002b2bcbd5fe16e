package com.melvadex.libsmileid.core;

/**
 * The configuration of the last job sent from the upload queue.
 */
public class SIDConfig {
}
