/*
 * Holds navigation settings and converts them to and from a small XML document. Emulation,
 * sensitivity and repeat rate are set by index through the three maps but stored as the mapped
 * values, and their getters search the maps to turn a stored value back into an index. toXMLString
 * builds a DOM tree and writes it through an Android XmlSerializer via xmltoStr and the recursive
 * dealNode. fromXMLString parses such a document and assigns the stored values directly, so the
 * two methods round-trip the fields.
 */
package com.velronex.tsm;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class NavSetting {
    /**
     * Keys in each map must stay 0..size-1 with no gaps, because GetIndexFromMapValue scans
     * exactly that range.
     */
    HashMap<Integer, Integer> m_MapEmulation = new HashMap<Integer, Integer>();
    /**
     * Sensitivity indices 0..6 map to decreasing values from 12 down to 2; the XML names this
     * value PixelsPerLevel.
     */
    HashMap<Integer, Integer> m_MapSensitivity;
    /**
     * Repeat-rate indices 0..5 map to -2, then 1000 down to 100; the XML names this value
     * DelayBeforeRepeat.
     */
    HashMap<Integer, Integer> m_MapRepeatRate;

    int m_iEnabled;
    /**
     * These three fields hold mapped values, not indices, and start at 0: emulation 0 reads back
     * as index 1, while sensitivity and repeat rate 0 match no entry and read back as index 0.
     */
    int m_iEmulation;
    int m_iSensitivity;
    int m_iRepeatRate;
    int m_iRotation;

    public NavSetting() {

        m_MapEmulation.put(0, -1);
        m_MapEmulation.put(1, 0);
        m_MapEmulation.put(2, 6);
        m_MapEmulation.put(3, 4);

        m_MapSensitivity = new HashMap<Integer, Integer>();
        m_MapSensitivity.put(0, 12);
        m_MapSensitivity.put(1, 9);
        m_MapSensitivity.put(2, 7);
        m_MapSensitivity.put(3, 5);
        m_MapSensitivity.put(4, 4);
        m_MapSensitivity.put(5, 3);
        m_MapSensitivity.put(6, 2);

        m_MapRepeatRate = new HashMap<Integer, Integer>();
        m_MapRepeatRate.put(0, -2);
        m_MapRepeatRate.put(1, 1000);
        m_MapRepeatRate.put(2, 750);
        m_MapRepeatRate.put(3, 500);
        m_MapRepeatRate.put(4, 250);
        m_MapRepeatRate.put(5, 100);
    }

    public int getEnabled() {
        return m_iEnabled;
    }

    public void setEnabled(int iFlag) {
        m_iEnabled = iFlag;
    }

    public int getEmulation() {
        return GetIndexFromMapValue(m_MapEmulation, m_iEmulation);
    }

    public void setEmulation(int i) {
        // An index outside 0..3 makes get return null, and unboxing it throws NullPointerException
        // without changing the field.
        m_iEmulation = m_MapEmulation.get(i);
    }

    public int getSensitivity() {
        return GetIndexFromMapValue(m_MapSensitivity, m_iSensitivity);
    }

    public void setSensitivity(int i) {
        // Example: setSensitivity(2) stores 7, and getSensitivity then finds 7 at key 2 and
        // returns 2.
        m_iSensitivity = m_MapSensitivity.get(i);
    }

    public int getRepeatRate() {
        return GetIndexFromMapValue(m_MapRepeatRate, m_iRepeatRate);
    }

    public void setRepeatRate(int i) {
        m_iRepeatRate = m_MapRepeatRate.get(i);
    }

    public int getRotation() {
        return m_iRotation;
    }

    public void setRotation(int m_iRotation) {
        this.m_iRotation = m_iRotation;
    }

    /**
     * Linear search over keys 0..size-1 that returns the first key whose value equals value; a
     * value absent from the map, such as one read from XML, yields 0 rather than an error.
     */
    private int GetIndexFromMapValue(HashMap<Integer, Integer> map, int value) {
        int index;
        for (index = 0; index < map.size(); index++)
            if (value == map.get(index))
                return index;
        return 0;
    }

    /**
     * Writes each field as a value attribute on its own child element, holding the stored value
     * rather than the index, e.g. sensitivity index 2 appears as PixelsPerLevel value="7"; the
     * elements come in the order NavEnable, Emulation, PixelsPerLevel, DelayBeforeRepeat,
     * Rotation.
     */
    public String toXMLString() {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        Document doc = docBuilder.newDocument();

        Element rootElement = doc.createElement("NavSetting");
        doc.appendChild(rootElement);


        Element eleChild = doc.createElement("NavEnable");
        eleChild.setAttribute("value", Integer.toString(m_iEnabled));
        rootElement.appendChild(eleChild);

        eleChild = doc.createElement("Emulation");
        eleChild.setAttribute("value", Integer.toString(m_iEmulation));
        rootElement.appendChild(eleChild);

        eleChild = doc.createElement("PixelsPerLevel");
        eleChild.setAttribute("value", Integer.toString(m_iSensitivity));
        rootElement.appendChild(eleChild);

        eleChild = doc.createElement("DelayBeforeRepeat");
        eleChild.setAttribute("value", Integer.toString(m_iRepeatRate));
        rootElement.appendChild(eleChild);

        eleChild = doc.createElement("Rotation");
        eleChild.setAttribute("value", Integer.toString(m_iRotation));
        rootElement.appendChild(eleChild);

        // The DOM is only a staging tree; the text comes from the Android serializer, not from a
        // DOM transformer.
        return xmltoStr(doc);
    }

    /**
     * Emits an XML declaration with encoding UTF-8 and standalone set, then the tree from the root
     * element; any exception raised here is rethrown unchecked as a RuntimeException.
     */
    private String xmltoStr(Document doc) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            dealNode(doc.getDocumentElement(), serializer);
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    /**
     * Depth-first writer: text nodes become text, and any other node becomes a start tag, its
     * attributes, its children in document order and an end tag.
     */
    private void dealNode(Node node, XmlSerializer serializer) {
        try {
            short type = node.getNodeType();
            if (type == Node.TEXT_NODE) {
                serializer.text(node.getNodeValue());
                return;
            }
            serializer.startTag("", node.getNodeName());
            // Element nodes have a null node value in DOM, so nothing is written here for them,
            // and the attributes that follow come straight after the start tag, as XmlSerializer
            // requires.
            String value = node.getNodeValue();
            if (value != null) {
                serializer.text(value);
            }
            NamedNodeMap map = node.getAttributes();
            int len = map.getLength();
            for (int i = 0; i < len; i++) {
                Node attr = map.item(i);
                serializer.attribute("", attr.getNodeName(), attr.getNodeValue());
            }
            NodeList nodeList = node.getChildNodes();
            int len1 = nodeList.getLength();
            for (int j = 0; j < len1; j++) {
                dealNode(nodeList.item(j), serializer);
            }
            serializer.endTag("", node.getNodeName());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Elements that are missing leave their fields unchanged. A value attribute that is absent or
     * not numeric throws NumberFormatException, and XML that cannot be parsed throws
     * IllegalArgumentException with the parse error as its cause. Values are taken as stored
     * values, not indices.
     */
    public void fromXMLString(String xmlString) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        Document document = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        // never resolve external entities
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });

        try {
            document = builder.parse(new ByteArrayInputStream(xmlString.getBytes()));
        } catch (SAXException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }

        // Only direct children of the root are read, and the root's own name is not checked; if an
        // element repeats, the last one wins.
        Element root = document.getDocumentElement();
        NodeList nodes = root.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeName().equals("NavEnable"))
                m_iEnabled = Integer.valueOf(((Element) n).getAttribute("value"));
            // An Emulation value outside the map, e.g. 5, is stored as is, but getEmulation then
            // reports index 0.
            if (n.getNodeName().equals("Emulation"))
                m_iEmulation = Integer.valueOf(((Element) n).getAttribute("value"));
            if (n.getNodeName().equals("PixelsPerLevel"))
                m_iSensitivity = Integer.valueOf(((Element) n).getAttribute("value"));
            if (n.getNodeName().equals("DelayBeforeRepeat"))
                m_iRepeatRate = Integer.valueOf(((Element) n).getAttribute("value"));
            if (n.getNodeName().equals("Rotation"))
                m_iRotation = Integer.valueOf(((Element) n).getAttribute("value"));
        }
    }
}
