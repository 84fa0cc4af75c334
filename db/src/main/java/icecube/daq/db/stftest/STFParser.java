package icecube.daq.db.stftest;

import org.w3c.dom.Node;

/**
 * Common methods for the STF XML parsers.
 */
public abstract class STFParser
{
    /**
     * Get an attribute's value or an element's text.
     *
     * @param node attribute or element (may be <tt>null</tt>)
     *
     * @return value (<tt>null</tt> for a <tt>null</tt> node)
     */
    public static String getValue(Node node)
    {
        if (node == null) {
            return null;
        } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            return node.getNodeValue();
        }

        return node.getTextContent().trim();
    }

    /**
     * Skip text nodes.
     *
     * @param node starting node (may be <tt>null</tt>)
     *
     * @return this node or the first following sibling which is not text
     */
    public static Node getNonTextNode(Node node)
    {
        while (node != null && node.getNodeType() == Node.TEXT_NODE) {
            node = node.getNextSibling();
        }

        return node;
    }
}
