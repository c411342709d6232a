/*
 * Writes the shapes of each page as annotation XML and reads that XML back into one shape list per
 * page. getXMLRepresentation walks the page array and emits, for each shape, its kind name,
 * coordinate pairs, colors, flags, font data, an optional image name and an optional text body.
 * createShapeLists parses the text with a DOM builder, sizes its array by the highest page number
 * and fills the lists through createShape. Both sides rely on the same attribute names and on
 * AnnotationShape.KIND_NAMES, so a change on one side must be made on the other.
 */
package ach.vectorGraphics;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.StringReader;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The XML form of the annotations of all pages of an image:
 * <pre>
 * &lt;annotations name="image.tif"&gt;
 *   &lt;page number="1"&gt;
 *     &lt;shape type="rectangle" points="0.1 0.1 0.5 0.3" foreground="#ff0000" .../&gt;
 *     &lt;shape type="text" points="0.2 0.6" ...&gt;the text&lt;/shape&gt;
 *   &lt;/page&gt;
 * &lt;/annotations&gt;
 * </pre>
 * Points are in picture terms (0..1 across the unturned picture).
 */
public class Annotations {

    /**
     * @param shapeLists      the annotations of each page (null entries for none)
     * @param rootAttributes  attributes of the root element, like name="image.tif"
     * @return the XML of the annotations
     */
    public static String getXMLRepresentation(ShapeList[] shapeLists, String rootAttributes) {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        xml.append("<annotations " + rootAttributes + ">\r\n");
        // A null array yields a document with only the empty root element.
        for (int p = 0; shapeLists != null && p < shapeLists.length; p++) {
            if (shapeLists[p] == null)
                continue;
            // Page numbers are the array index plus one, and createShapeLists subtracts the one
            // again.
            xml.append("  <page number=\"" + (p + 1) + "\">\r\n");
            for (int i = 0; i < shapeLists[p].shapes.size(); i++) {
                AnnotationShape s = (AnnotationShape) shapeLists[p].shapes.elementAt(i);
                xml.append("    <shape type=\"" + AnnotationShape.KIND_NAMES[s.kind] + "\" points=\"");
                // Points are written as space-separated x y pairs, which createShape reads back
                // two tokens at a time.
                for (int j = 0; j < s.count; j++)
                    xml.append((j > 0 ? " " : "") + s.xs[j] + " " + s.ys[j]);
                xml.append("\" foreground=\"" + colorText(s.props.foreground)
                        + "\" background=\"" + colorText(s.props.background)
                        + "\" filled=\"" + s.props.filled + "\" xor=\"" + s.props.xorMode
                        + "\" font=\"" + s.props.fontName + "\" fontstyle=\"" + s.props.fontStyle
                        + "\" fontsize=\"" + s.fontSize + "\" closed=\"" + s.closed + "\"");
                if (s.imageName != null)
                    xml.append(" image=\"" + escape(s.imageName) + "\"");
                // A shape with text gets a body, others are self-closing; an empty text writes no
                // child node and so reads back as null.
                if (s.text != null)
                    xml.append(">" + escape(s.text) + "</shape>\r\n");
                else
                    xml.append("/>\r\n");
            }
            xml.append("  </page>\r\n");
        }
        return xml.append("</annotations>\r\n").toString();
    }

    private static String colorText(Color c) {
        // ORing in 0x1000000 forces seven hex digits, so substring(1) keeps six with their leading
        // zeros, e.g. 0x0000ff gives "10000ff" and then "#0000ff"; alpha is dropped.
        return "#" + Integer.toHexString(0x1000000 | (c.getRGB() & 0xffffff)).substring(1);
    }

    /**
     * Quotes are escaped because values sit inside double-quoted attributes, and a carriage return
     * becomes a character reference so that XML line-end normalization does not turn it into a
     * line feed.
     */
    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&')
                sb.append("&amp;");
            else if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else if (c == '"')
                sb.append("&quot;");
            else if (c == '\r')
                sb.append("&#13;");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * @param xml  annotations as getXMLRepresentation() writes them
     * @return the annotations of each page up to the last one that has a
     *         page element, or null if the text is not annotations XML
     */
    public ShapeList[] createShapeLists(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // If the factory does not support this feature, setFeature throws and the catch
            // returns null.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // no outside entities
            Element root = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if (!root.getTagName().equals("annotations"))
                return null;
            NodeList pages = root.getElementsByTagName("page");
            // The first pass finds the highest page number so that pages missing in between get
            // empty lists, e.g. pages 1 and 3 give three lists with the one at index 1 empty.
            int numPages = 0;
            for (int i = 0; i < pages.getLength(); i++)
                numPages = Math.max(numPages, Integer.parseInt(((Element) pages.item(i)).getAttribute("number")));
            ShapeList[] lists = new ShapeList[numPages];
            for (int i = 0; i < numPages; i++)
                lists[i] = new ShapeList();
            for (int i = 0; i < pages.getLength(); i++) {
                Element page = (Element) pages.item(i);
                // A page number of 0 or one that is not a number throws, which makes the whole
                // read return null.
                ShapeList list = lists[Integer.parseInt(page.getAttribute("number")) - 1];
                NodeList shapes = page.getElementsByTagName("shape");
                for (int j = 0; j < shapes.getLength(); j++)
                    list.add(createShape((Element) shapes.item(j)));
            }
            return lists;
        } catch (Exception e) {
            return null;
        }
    }

    private AnnotationShape createShape(Element e) {
        ShapeProps props = new ShapeProps();
        // Color.decode accepts the "#rrggbb" form that colorText writes.
        props.foreground = Color.decode(e.getAttribute("foreground"));
        props.background = Color.decode(e.getAttribute("background"));
        props.filled = Boolean.valueOf(e.getAttribute("filled")).booleanValue();
        props.xorMode = Boolean.valueOf(e.getAttribute("xor")).booleanValue();
        props.fontName = e.getAttribute("font");
        props.fontStyle = Integer.parseInt(e.getAttribute("fontstyle"));
        // The kind is the index of the type name; an unknown name runs past the end of KIND_NAMES
        // and throws.
        int kind = 0;
        while (!AnnotationShape.KIND_NAMES[kind].equals(e.getAttribute("type")))
            kind++;
        AnnotationShape s = new AnnotationShape(kind, props);
        // An odd number of tokens makes the second nextToken throw.
        StringTokenizer points = new StringTokenizer(e.getAttribute("points"));
        while (points.hasMoreTokens())
            s.addPoint(new Point2D.Double(Double.parseDouble(points.nextToken()),
                    Double.parseDouble(points.nextToken())));
        s.fontSize = Double.parseDouble(e.getAttribute("fontsize"));
        s.closed = Boolean.valueOf(e.getAttribute("closed")).booleanValue();
        if (e.hasAttribute("image"))
            s.imageName = e.getAttribute("image");
        if (e.getFirstChild() != null)
            s.text = e.getTextContent();
        return s;
    }
}
