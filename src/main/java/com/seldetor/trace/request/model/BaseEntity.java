package com.seldetor.trace.request.model;

import java.io.Serializable;

/**
 * 描述: Request response base entity
 */
public class BaseEntity implements Serializable {

    /**
     * Subclasses inherit Serializable, so every field they add must be serializable too.
     */
    public String status;

}
