package app.core.util;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for parsed XML documents.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Maps the tag name of every element that holds only text to its trimmed text, in document
     * order (a later element of the same name wins). A null document gives an empty map.
     */
    public static Map<String, String> toMap(Document document) {
        Map<String, String> map = new HashMap<>();
        if (document != null && document.getDocumentElement() != null) {
            NodeList elements = document.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (!hasChildElements(element)) {
                    map.put(element.getTagName(), element.getTextContent().trim());
                }
            }
        }
        return map;
    }

    private static boolean hasChildElements(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }
}
