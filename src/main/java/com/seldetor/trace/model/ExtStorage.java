package com.seldetor.trace.model;

import android.net.Uri;

/**
 * The SAF grant on an external storage volume, as SafHelper keeps it; the fields are ExStorage's.
 */
public class ExtStorage extends ExStorage {

    public ExtStorage(Uri base_uri, String name, boolean can_op_root) {
        super(base_uri, name, can_op_root);
    }
}
