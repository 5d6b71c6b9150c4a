// Stand-in for the host SDK's ResultsReaderXml: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads XML search results: &lt;results&gt;&lt;result&gt;&lt;field k="name"&gt; with either
 * &lt;value&gt;&lt;text&gt;v&lt;/text&gt;&lt;/value&gt; (several values joined with ",") or
 * &lt;v&gt;raw text&lt;/v&gt; (for _raw). An empty body has no results.
 */
public class ResultsReaderXml {
    private final NodeList results;
    private int next;

    public ResultsReaderXml(InputStream stream) throws IOException {
        byte[] body = stream.readAllBytes();
        if (new String(body, java.nio.charset.StandardCharsets.UTF_8).isBlank()) {
            results = null;
            return;
        }
        try {
            results = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getElementsByTagName("result");
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot parse search results XML: " + e.getMessage(), e);
        }
    }

    /** The next result, or null after the last. */
    public Event getNextEvent() throws IOException {
        if (results == null || next >= results.getLength()) {
            return null;
        }
        Element result = (Element) results.item(next++);
        Event event = new Event();
        for (Node field = result.getFirstChild(); field != null; field = field.getNextSibling()) {
            if (!"field".equals(field.getNodeName())) {
                continue;
            }
            StringBuilder value = new StringBuilder();
            for (Node v = field.getFirstChild(); v != null; v = v.getNextSibling()) {
                if ("value".equals(v.getNodeName())) {
                    NodeList text = ((Element) v).getElementsByTagName("text");
                    value.append(value.length() > 0 ? "," : "")
                            .append(text.getLength() > 0 ? text.item(0).getTextContent() : v.getTextContent());
                } else if ("v".equals(v.getNodeName())) {
                    value.append(v.getTextContent());
                }
            }
            event.put(((Element) field).getAttribute("k"), value.toString());
        }
        return event;
    }
}
