/*
 * Converts XML bytes into nested ScriptValue vectors with dom4j. Each element becomes [name],
 * [name, text] or [name, children], and parseXml returns only the root's child list.
 */
package extend;

import common.ScriptValue;

import core.ObjVector;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class XmlParser {

    private static ScriptValue parseElement(Element elem) {

        ObjVector ve = new ObjVector();
        ve.append(new ScriptValue(elem.getName()));
        List children = elem.elements();
        if (children.size() == 0) {
            // A leaf without content gets only its name, and attributes are never read.
            if (elem.hasContent()) {
                ve.append(new ScriptValue(elem.getText()));
            }
        } else {
            ObjVector v = new ObjVector();
            for (int i = 0 ; i < children.size() ; i++) {
                v.append(parseElement((Element) children.get(i)));
            }
            ve.append(new ScriptValue(v));
        }
        return new ScriptValue(ve);
    }

    public static ScriptValue parseXml(byte[] inp , String encoding) {

        try {
            InputSource in = new InputSource(new ByteArrayInputStream(inp));
            in.setEncoding(encoding);
            SAXReader reader = new SAXReader();
            // These three features stop the reader from fetching external entities or DTDs.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(in);
            Element root = doc.getRootElement();
            ObjVector eles = parseElement(root).getArray();
            // Index 1 is the children vector, so the root's own name is dropped.
            ObjVector v  = ((ScriptValue) eles.get(1)).getArray();
            return new ScriptValue(v);
        } catch (Exception e) {
            // Any failure prints its trace and returns null.
            e.printStackTrace(System.out);
        }
        return null;
    }
}
