package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/** Stand-in for ksoap2's SoapSerializationEnvelope: a SoapObject goes out, the reply's result comes back. */
public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the reply's body element (a SoapPrimitive for text), or null. */
    public Object getResponse() {
        // With several properties only the first is returned here; ksoap2 returns them all in a
        // Vector.
        if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0) {
            return ((SoapObject) bodyIn).getProperty(0);
        }
        return null;
    }
}
