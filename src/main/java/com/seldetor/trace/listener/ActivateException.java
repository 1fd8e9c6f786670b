package com.seldetor.trace.listener;

/**
 * Signals that an access the user has to grant first (such as usage access) is missing.
 */
public class ActivateException extends RuntimeException {
}
