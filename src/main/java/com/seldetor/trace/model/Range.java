package com.seldetor.trace.model;

import java.io.Serializable;

/**
 * A closed range of whole numbers, such as a size range in KB. It is saved with the filters.
 */
public class Range implements Serializable {

    public int start;

    public int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
