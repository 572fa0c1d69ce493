package org.ksoap2.serialization;

/** Stand-in for ksoap2's SoapPrimitive: an element of a reply that holds text only. */
public class SoapPrimitive {
    private final String mValue;

    public SoapPrimitive(String namespace, String name, String value) {
        // Namespace and name are dropped here; ksoap2's SoapPrimitive keeps both.
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
