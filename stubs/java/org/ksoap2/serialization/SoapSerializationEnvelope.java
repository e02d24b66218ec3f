package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Replacement for the ksoap2 library (not served): writes a SoapObject as the request body and
 * reads the answer body into SoapObjects (elements with children) and SoapPrimitives (text).
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** True: the properties are written in the call's namespace; false: without namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The answer: the first property of the answer element, or null when it has none.
     *
     * @throws SoapFault when the server answered with a SOAP Fault
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject answer = (SoapObject) bodyIn;
        return answer == null || answer.getPropertyCount() == 0 ? null : answer.getProperty(0);
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject call = (SoapObject) bodyOut;
        if (call == null) {
            return;
        }
        writer.startTag(call.getNamespace(), call.getName());
        String namespace = dotNet ? call.getNamespace() : "";
        for (int i = 0; i < call.getPropertyCount(); i++) {
            Object value = call.getProperty(i);
            writer.startTag(namespace, call.getPropertyName(i));
            if (value == null) {
                writer.attribute(XSI, "nil", "true");
            } else {
                writer.attribute(XSI, "type", "d:string");
                writer.text(value.toString());
            }
            writer.endTag(namespace, call.getPropertyName(i));
        }
        writer.endTag(call.getNamespace(), call.getName());
    }

    @Override
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return read(parser, true);
    }

    private Object read(XmlPullParser parser, boolean object) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject soapObject = object ? new SoapObject(namespace, name) : null;
        StringBuilder text = new StringBuilder();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                if (soapObject == null) {
                    soapObject = new SoapObject(namespace, name);
                }
                soapObject.addProperty(parser.getName(), read(parser, false));
            } else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return soapObject != null ? soapObject : new SoapPrimitive(namespace, name, text.toString());
    }
}
