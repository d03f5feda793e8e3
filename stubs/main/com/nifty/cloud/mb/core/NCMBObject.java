/*
 * Stand-in for the NCMB SDK (v2) and its backend: a record of a class. save() keeps it in the
 * stand-in's in-memory datastore, where NCMBQuery finds it.
 */
package com.nifty.cloud.mb.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NCMBObject {

    static final Map<String, List<NCMBObject>> sDatastore = new HashMap<String, List<NCMBObject>>();

    private final String mClassName;
    private final Map<String, Object> mFields = new HashMap<String, Object>();

    public NCMBObject(String className) {
        mClassName = className;
    }

    public void put(String key, Object value) {
        mFields.put(key, value);
    }

    public String getString(String key) {
        Object value = mFields.get(key);
        return value == null ? null : value.toString();
    }

    public void save() {
        List<NCMBObject> records = sDatastore.get(mClassName);
        if (records == null) {
            records = new ArrayList<NCMBObject>();
            sDatastore.put(mClassName, records);
        }
        if (!records.contains(this)) {
            records.add(this);
        }
    }
}
