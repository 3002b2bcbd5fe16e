/*
 * Lists the three document kinds a capture can be given.
 */
package com.melvadex.libsmileid.core;

/**
 * The kind of document being captured, which sets the guide frame's shape.
 */
public enum IdType {
    Idcard,
    Passport,
    SA_BOOKET_ID
}
