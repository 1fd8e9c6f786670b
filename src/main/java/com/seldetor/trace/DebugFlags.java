/*
 * Copies AppState's debug flag once, when this class is first initialised.
 */
package com.seldetor.trace;

public class DebugFlags {

    public static final boolean debug = AppState.isDebugEnabled();
}
