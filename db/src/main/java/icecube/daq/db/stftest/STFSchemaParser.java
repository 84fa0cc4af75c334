package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parse STF test schema XML.
 *
 */
public abstract class STFSchemaParser
    extends STFParser
{
    /**
     * Parse the XML contained in a String.
     *
     * @param xml String containing XML for STF test schema
     *
     * @return specified test
     *
     * @throws DOMProdTestException if there is a problem
     * @throws IOException if there is a problem parsing the XML
     * @throws ParserConfigurationException could not create DocumentBuilder
     * @throws SAXException if the DocumentBuilder cannot parse the XML content
     */
    public static STFTest parse(String xml)
        throws DOMProdTestException, IOException, ParserConfigurationException,
               SAXException
    {
        if (xml == null) {
            throw new DOMProdTestException("XML string is null");
        }

        DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
        // With namespace awareness, getNodeName returns the prefixed name. The root must therefore
        // use the literal prefix "stf"; another prefix bound to the same namespace is rejected
        // below.
        fac.setNamespaceAware(true);
        // don't resolve external entities or DTDs
        fac.setFeature("http://xml.org/sax/features/external-general-entities",
                       false);
        fac.setFeature("http://xml.org/sax/features/external-parameter-entities",
                       false);
        fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                       false);
        // Entity references stay as separate nodes. The child loops below report them as
        // non-element nodes and skip them instead of reading their text.
        fac.setExpandEntityReferences(false);
        DocumentBuilder builder = fac.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(xml)));
        if (doc == null) {
            throw new DOMProdTestException("XML document is empty");
        }

        // Only the very first child is examined. A DOCTYPE, comment or processing instruction
        // before the root element makes this check fail.
        Node node = doc.getFirstChild();

        if (node.getNodeType() == Node.ELEMENT_NODE &&
            node.getNodeName().equals("stf:test"))
        {
            return parseTest(node);
        }

        throw new DOMProdTestException("Top node is '" + node.getNodeName() +
                                       "' not 'stf:test'");
    }

    /**
     * Parse the &lt;fpgaDependencies&gt; test schema element and add FPGA
     * dependencies to the current test.
     *
     * @param test current test object
     * @param node current node
     *
     * @throws DOMProdTestException if there is a problem
     */
    private static void parseFPGADependencies(STFTest test, Node node)
        throws DOMProdTestException
    {
        // Each child element's tag name, not its text, becomes one FPGA dependency.
        for (Node nd = node.getFirstChild(); nd != null; nd = nd.getNextSibling())
        {
            if (nd.getNodeType() == Node.TEXT_NODE ||
                nd.getNodeType() == Node.COMMENT_NODE)
            {
                continue;
            } else if (nd.getNodeType() != Node.ELEMENT_NODE) {
                System.err.println("Ignoring non-element FPGA node " +
                                   nd.getNodeName());
                continue;
            }

            String name = nd.getNodeName();
            if (name == null) {
                System.err.println("Skipping null FPGADep");
                continue;
            }

            test.add(name);
        }
    }

    /**
     * Parse a &lt;boolean&gt; parameter type element of the test schema.
     *
     * @param param parameter object
     * @param node current node
     *
     * @throws DOMProdTestException if there is a problem
     */
    private static void parseParamBoolean(STFParameter param, Node node)
        throws DOMProdTestException
    {
        NamedNodeMap map = node.getAttributes();
        // Only "default" is accepted. "TRUE" or "False" are normalized to lowercase; any other
        // value fails. Without the attribute, no default is set.
        for (int i = 0; i < map.getLength(); i++) {
            Node tmpNode = map.item(i);

            String name = tmpNode.getNodeName();
            if (name == null) {
                continue;
            } else if (!name.equals("default")) {
                throw new DOMProdTestException("Unrecognized <boolean>" +
                                               " attribute '" + name + "'");
            }

            String val = tmpNode.getNodeValue();
            if (val == null) {
                throw new DOMProdTestException(param.getName() + " <" +
                                               "boolean" + "> " + name +
                                               " is null");
            } else if (val.equalsIgnoreCase("true")) {
                param.setDefaultValue("true");
            } else if (val.equalsIgnoreCase("false")) {
                param.setDefaultValue("false");
            } else {
                throw new DOMProdTestException(param.getName() + " <" +
                                               "boolean" + "> " + name +
                                               " is '" + val + "'");
            }
        }

        // boolean type
        param.setType(1);
    }

    /**
     * Parse an integer parameter type element of the test schema.
     *
     * @param param parameter object
     * @param node current node
     * @param isLong if <tt>true</tt>, it's a long parameter,
     *               else it's an int parameter
     * @param isUnsigned if <tt>true</tt>, it's an unsigned parameter
     *
     * @throws DOMProdTestException if there is a problem
     */
    private static void parseParamGenericInt(STFParameter param, Node node,
                                             boolean isLong,
                                             boolean isUnsigned)
        throws DOMProdTestException
    {
        // These codes only pick which setter is used below; they are not stored.
        final int defaultValType = 1;
        final int minValType = 2;
        final int maxValType = 3;

        // These type numbers must match the cases in parseParameter's switch and
        // STFParameterType.getType.
        int paramType;
        String paramBaseName;
        if (isLong) {
            if (isUnsigned) {
                paramType = 7;
                paramBaseName = "unsignedLong";
            } else {
                paramType = 3;
                paramBaseName = "Long";
            }
        } else {
            if (isUnsigned) {
                paramType = 5;
                paramBaseName = "unsignedInt";
            } else {
                paramType = 2;
                paramBaseName = "Int";
            }
        }

        NamedNodeMap map = node.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node tmpNode = map.item(i);

            String name = tmpNode.getNodeName();
            if (name == null) {
                continue;
            }

            int colType;
            if (name.equals("default")) {
                colType = defaultValType;
            } else if (name.equals("minValue")) {
                colType = minValType;
            } else if (name.equals("maxValue")) {
                colType = maxValType;
            } else {
                throw new DOMProdTestException("Unrecognized " +
                                               param.getName() + " <" +
                                               paramBaseName + "> attribute '" +
                                               name + "'");
            }

            String strVal = tmpNode.getNodeValue();
            if (strVal == null) {
                throw new DOMProdTestException(param.getName() + " <" +
                                               paramBaseName + "> " + name +
                                               " is null");
            } else if (strVal.trim().length() == 0) {
                // A blank value only triggers a warning and leaves that default or bound unset.
                System.err.println("<" + paramBaseName + "> parameter " +
                                   param.getName() + " has empty " + name +
                                   " value");
                continue;
            }

            long val;
            try {
                // No trimming is done, so " 5" is rejected. There is no check against int bounds:
                // "3000000000" is kept for an int. Values above Long.MAX_VALUE are rejected even
                // for unsignedLong. Negative unsigned values are only warned about and still
                // stored.
                val = Long.parseLong(strVal);
                if (isUnsigned && val < 0) {
                    System.err.println("<" + paramBaseName + "> parameter " +
                                       param.getName() + " has " + name +
                                       " set to " + val);
                }
            } catch (NumberFormatException nfe) {
                throw new DOMProdTestException("Bad <" + paramBaseName + "> " +
                                               name + " '" + strVal + "'");
            }

            // Round-tripping through long normalizes the text, e.g. "007" is stored as "7".
            String txtVal = Long.toString(val);

            switch (colType) {
            case defaultValType:
                param.setDefaultValue(txtVal);
                break;
            case minValType:
                param.setMinValue(txtVal);
                break;
            case maxValType:
                param.setMaxValue(txtVal);
                break;
            }
        }

        param.setType(paramType);
    }

    /**
     * Parse a &lt;string&gt; parameter type element of the test schema.
     *
     * @param param parameter object
     * @param node current node
     *
     * @throws DOMProdTestException if there is a problem
     */
    private static void parseParamString(STFParameter param, Node node)
        throws DOMProdTestException
    {
        NamedNodeMap map = node.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node tmpNode = map.item(i);

            String name = tmpNode.getNodeName();
            if (name == null) {
                continue;
            } else if (!name.equals("default")) {
                throw new DOMProdTestException("Unrecognized <" +
                                               "string" + "> attribute '" +
                                               name + "'");
            }

            String strVal = tmpNode.getNodeValue();
            if (strVal == null) {
                throw new DOMProdTestException(param.getName() + " <" +
                                               "string" + "> " + name +
                                               " is null");
            }

            // The default is trimmed; an empty default is kept as an empty string.
            param.setDefaultValue(strVal.trim());
        }

        // string type
        param.setType(4);
    }

    /**
     * Parse an &lt;unsignedIntArray&gt; parameter type element of the
     * test schema.
     *
     * @param param parameter object
     * @param node current node
     *
     * @throws DOMProdTestException if there is a problem
     */
    private static void parseParamUIntArray(STFParameter param, Node node)
        throws DOMProdTestException
    {
        NamedNodeMap map = node.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node tmpNode = map.item(i);

            String name = tmpNode.getNodeName();
            if (name == null) {
                continue;
            } else if (!name.equals("length")) {
                throw new DOMProdTestException("Unrecognized <" +
                                               "unsignedIntArray" +
                                               "> attribute '" + name + "'");
            }

            String strVal = tmpNode.getNodeValue();
            if (strVal == null) {
                throw new DOMProdTestException(param.getName() + " <" +
                                               "unsignedIntArray" + "> " +
                                               "length" + " is null");
            }

            String txtLen;
            try {
                long val = Long.parseLong(strVal);
                if (val < 0) {
                    // Routed into the same catch so negative and non-numeric lengths give one
                    // error message.
                    throw new NumberFormatException("Negative number");
                }

                txtLen = Long.toString(val);
            } catch (NumberFormatException nfe) {
                throw new DOMProdTestException("Bad <unsignedIntArray> " + name +
                                               " '" + strVal + "'");
            }

            // A fixed array length is stored as both bounds, e.g. length="4" gives min 4 and max
            // 4.
            param.setMinValue(txtLen);
            param.setMaxValue(txtLen);
        }

        // unsigned int array type
        param.setType(6);
    }

    /**
     * Extract parameter from test schema.
     *
     * @param test current test
     * @param node current node
     * @param isOutput if <tt>true</tt>, this is an output parameter
     *
     * @throws DOMProdTestException if there is a problem
     * @throws IOException if there is a problem with the test schema
     */
    private static void parseParameter(STFTest test, Node node, boolean isOutput)
        throws DOMProdTestException, IOException
    {
        // Input or output is fixed here; the child elements cannot change it.
        STFParameter param = new STFParameter(isOutput);

        for (Node nd = node.getFirstChild(); nd != null; nd = nd.getNextSibling())
        {
            if (nd.getNodeType() == Node.TEXT_NODE ||
                nd.getNodeType() == Node.COMMENT_NODE)
            {
                continue;
            } else if (nd.getNodeType() != Node.ELEMENT_NODE) {
                System.err.println("Ignoring non-element parameter node " +
                                   nd.getNodeName());
                continue;
            }

            String name = nd.getNodeName();
            if (name == null) {
                continue;
            } else if (name.equals("name")) {
                param.setName(getValue(nd));
                continue;
            } else if (name.equals("description")) {
                param.setDescription(getValue(nd));
                continue;
            }

            // An unknown type name is only warned about. The parameter then usually fails the
            // completeness check below.
            int type = STFParameterType.getType(name);
            switch (type) {
            case 1: // boolean
                parseParamBoolean(param, nd);
                break;
            case 2: // int
                parseParamGenericInt(param, nd, false, false);
                break;
            case 3: // long
                parseParamGenericInt(param, nd, true, false);
                break;
            case 4: // string
                parseParamString(param, nd);
                break;
            case 5: // unsigned int
                parseParamGenericInt(param, nd, false, true);
                break;
            case 6: // unsigned int array
                parseParamUIntArray(param, nd);
                break;
            case 7: // unsigned long
                parseParamGenericInt(param, nd, true, true);
                break;
            default:
                System.err.println("Unknown parameter type '" + name + "'");
                break;
            }
        }

        // One incomplete parameter aborts the whole schema. The test name in the message is
        // whatever has been read so far, and may be null if the name element comes later.
        if (!param.isComplete()) {
            throw new DOMProdTestException("Incomplete " + test.getName() +
                                           " parameter '" + param.getName() +
                                           "'");
        }

        test.add(param);
    }

    /**
     * Extract test parameters from &lt;stf:test&gt; element of the
     * test schema.
     *
     * @param testNode current node
     *
     * @return test found in schema
     *
     * @throws DOMProdTestException if there is a problem
     * @throws IOException if there is a problem with the test schema
     */
    private static final STFTest parseTest(Node testNode)
        throws DOMProdTestException, IOException
    {
        STFTest test = new STFTest();

        // Children may come in any order; unrecognized elements are reported and skipped.
        for (Node nd = testNode.getFirstChild(); nd != null; nd = nd.getNextSibling())
        {
            if (nd.getNodeType() == Node.TEXT_NODE ||
                nd.getNodeType() == Node.COMMENT_NODE)
            {
                continue;
            } else if (nd.getNodeType() != Node.ELEMENT_NODE) {
                System.err.println("Ignoring non-element test node " +
                                   nd.getNodeName());
                continue;
            }

            String name = nd.getNodeName();
            if (name == null) {
                continue;
            } else if (name.equals("name")) {
                test.setName(getValue(nd));
                continue;
            } else if (name.equals("description")) {
                test.setDescription(getValue(nd));
                continue;
            } else if (name.equals("version")) {
                parseVersion(test, nd);
                continue;
            } else if (name.equals("fpgaDependencies")) {
                parseFPGADependencies(test, nd);
                continue;
            } else if (name.equals("inputParameter")) {
                parseParameter(test, nd, false);
                continue;
            } else if (name.equals("outputParameter")) {
                parseParameter(test, nd, true);
                continue;
            }

            System.err.println("Ignoring test node '" + name + "'");
        }

        return test;
    }

    /**
     * Parse the &lt;version&gt; test schema element and add version to the
     * current test.
     *
     * @param test current test object
     * @param node current node
     *
     * @throws DOMProdTestException if there is a problem
     */
    private static void parseVersion(STFTest test, Node node)
        throws DOMProdTestException
    {
        NamedNodeMap map = node.getAttributes();

        // Both attributes are required, e.g. major="2" minor="5" gives version "2.5".
        String major = getValue(map.getNamedItem("major"));
        String minor = getValue(map.getNamedItem("minor"));

        if (major == null || minor == null) {
            throw new DOMProdTestException("Couldn't get version major/minor" +
                                           " number");
        }

        test.setVersion(major + "." + minor);
    }
}
