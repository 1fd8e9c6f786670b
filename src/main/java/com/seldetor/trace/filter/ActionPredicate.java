/*
 * Callback that decides whether a given SafDocument is accepted, returning true to keep it.
 */
package com.seldetor.trace.filter;

import com.seldetor.trace.saf.SafDocument;

public interface ActionPredicate {
    boolean accept(SafDocument action);
}
