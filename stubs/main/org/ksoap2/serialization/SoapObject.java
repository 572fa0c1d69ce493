package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for ksoap2's SoapObject: a named element in a namespace with its properties in order. */
public class SoapObject {
    private final String mNamespace;
    private final String mName;
    private final List<String> mNames = new ArrayList<>();
    private final List<Object> mValues = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    public SoapObject addProperty(String name, Object value) {
        mNames.add(name);
        mValues.add(value);
        return this;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getName() {
        return mName;
    }

    public int getPropertyCount() {
        return mValues.size();
    }

    public String getPropertyName(int index) {
        return mNames.get(index);
    }

    public Object getProperty(int index) {
        return mValues.get(index);
    }
}
