package com.lenovo.row.ota.core.a.util;

import com.lenovo.row.ota.core.a.android.Mylog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {

    /**
     * decide whether the first node with the given tag has a value
     */
    public static boolean hasNode(String tag, String xmlContent) {
        // True only when the first matching element's first child has a value: a text child with
        // text, not an empty element or one whose first child is an element.
        return tagValueFromXml(tag, xmlContent) != null;
    }

    /**
     * get the value of the first node with the given tag.
     *
     * @param tag,        the key value to search value</br>
     * @param xmlContent, the input xml doucment string;</br>
     * @return the value of the key,return null if no value found for the key;
     */
    public static String tagValueFromXml(String tag, String xmlContent) {
        String result = null;
        if ((tag == null) || (tag.length() <= 0) || (xmlContent == null) || (xmlContent.length() <= 0)) {
            Mylog.e("tagValueFromXml, tag or xmlContent is null or empty!");
            return result;
        }
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            // never resolve external entities
            docBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            ByteArrayInputStream inputStream = new ByteArrayInputStream(
                    xmlContent.getBytes());
            Document doc = docBuilder.parse(inputStream);
            Element root = doc.getDocumentElement();
            // Searches descendants of the root only, so a tag naming the root element itself is
            // never matched.
            NodeList updNodeList = root.getElementsByTagName(tag);
            if (updNodeList.getLength() == 0) {
                Mylog.i("tagValueFromXml, no match tag:" + tag + " !");
                return result;
            }
            // only the first item valid
            Node updateNode = updNodeList.item(0);
            String name = updateNode.getNodeName();
            Mylog.i("tagValueFromXml name is:" + name);
            if (updateNode.getFirstChild() == null) {
                Mylog.i("tagValueFromXml,no value found by tag:" + tag + " !");
                return result;
            } else {
                String nodename = updateNode
                        .getFirstChild().getNodeName();
                Mylog.i("tagValueFromXml,tag:" + tag + " nodeName:"
                        + nodename + " .");
                Mylog.i("tagValueFromXml,tag:" + tag + " nodeValue:"
                        + updateNode.getFirstChild().getNodeValue() + " .");
                // Only the first child node is returned, so "<a>x<!--c-->y</a>" gives "x", and an
                // element child gives null.
                result = updateNode.getFirstChild().getNodeValue();
            }
        } catch (IOException e) {
            Mylog.e(e);
        } catch (SAXException e) {
            Mylog.e(e);
        }
        catch (ParserConfigurationException e) {
            Mylog.e(e);
        }
        return result;
    }


}
