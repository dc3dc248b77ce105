package com.kl.kitlocate.obfuscated;

import java.io.Serializable;

/**
 * A table row with its id. An unsaved row has the id -1.
 */
public class BaseEntity implements Serializable {

    private long id = -1L;

    public BaseEntity() {
    }

    public BaseEntity(final long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }
}
