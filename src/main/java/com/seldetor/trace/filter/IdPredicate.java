/*
 * Callback that decides whether a numeric id is accepted, returning true to keep it.
 */
package com.seldetor.trace.filter;

public interface IdPredicate {
    boolean accept(long id);
}
