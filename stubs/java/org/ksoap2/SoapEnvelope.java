package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Replacement for the ksoap2 library (not served): a SOAP envelope with its header elements and
 * body, written and read with kxml2. Only what the app's web service clients use.
 */
public class SoapEnvelope {

    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** Header elements received with the last answer. */
    public Element[] headerIn;
    /** Header elements sent with the request. */
    public Element[] headerOut;
    /** The answer's body: a SoapFault or the body's first element. */
    public Object bodyIn;
    public Object bodyOut;
    public int version;
    public String env;

    public SoapEnvelope(int version) {
        this.version = version;
        env = version == VER12 ? ENV2003 : ENV;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", XSI);
        writer.setPrefix("d", XSD);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Header");
        if (headerOut != null) {
            for (Element element : headerOut) {
                element.write(writer);
            }
        }
        writer.endTag(env, "Header");
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    /**
     * Writes nothing into the Body, so this base class always sends an empty Body; ksoap2 writes
     * bodyOut there as a kdom Node.
     */
    protected void writeBody(XmlSerializer writer) throws IOException {
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, env, "Envelope");
        parser.nextTag();
        headerIn = null;
        if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
            Node header = new Node();
            parser.nextToken();
            header.parse(parser);
            int count = 0;
            for (int i = 0; i < header.getChildCount(); i++) {
                if (header.getType(i) == Node.ELEMENT) {
                    count++;
                }
            }
            headerIn = new Element[count];
            count = 0;
            for (int i = 0; i < header.getChildCount(); i++) {
                if (header.getType(i) == Node.ELEMENT) {
                    headerIn[count++] = header.getElement(i);
                }
            }
            parser.require(XmlPullParser.END_TAG, env, "Header");
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, env, "Body");
        parser.nextTag();
        bodyIn = null;
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            if (env.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                bodyIn = parseFault(parser);
            } else {
                bodyIn = parseBody(parser);
            }
        }
    }

    /**
     * Returns null, so a plain SoapEnvelope leaves bodyIn null for any answer that is not a Fault,
     * where ksoap2 parses the body into a kdom Node.
     */
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return null;
    }

    /**
     * Keeps only faultcode and faultstring and skips all other children, where ksoap2's SoapFault
     * also reads faultactor and detail.
     */
    private SoapFault parseFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapFault fault = new SoapFault();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (name.equals("faultcode") || name.equals("faultstring")) {
                String text = parser.nextText();
                if (name.equals("faultcode")) {
                    fault.faultcode = text;
                } else {
                    fault.faultstring = text;
                }
            } else {
                skip(parser);
            }
        }
        return fault;
    }

    /** Skips the element the parser is on, leaving the parser at its end tag. */
    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                depth++;
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }
}
