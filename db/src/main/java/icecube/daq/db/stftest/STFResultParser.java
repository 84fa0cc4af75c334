/*
 * Turns the XML text produced by a test run into STFResult objects. parse flattens line breaks,
 * parses the text with external entities turned off and requires an stf:result root. Each child
 * element goes to parseResults, which reads version, description and parameters and then validates
 * the result. Children that fail validation come back as DOMProdTestException objects in the same
 * list as the good results, so callers must check each element's type. Every result keeps the
 * whole flattened document as its XML, not just its own element.
 */
package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class STFResultParser extends STFParser {
  /**
   * Accepts true/yes/on and false/no/off in any letter case; any other text, such as "maybe",
   * throws with the element name in the message.
   */
  private static boolean getBooleanValue(Node node) throws DOMProdTestException
  {
    String txt = getValue(node).toLowerCase();
    if(txt.equals("true") || txt.equals("yes") || txt.equals("on")) {
      return true;
    }

    if(txt.equals("false") || txt.equals("no") || txt.equals("off")) {
      return false;
    }

    throw new DOMProdTestException("Bad <" + node.getNodeName() + "> value '" +
                                   txt + "'");
  }

  /**
   * Trims each line and joins the non-empty lines with single spaces, but appends the text after
   * the last newline untrimmed and with no space. So "<a>\n <b/>\n</a>" becomes "<a> <b/></a>".
   * Text with no newline at all is returned unchanged.
   */
  private static final String loseWhitespace(String xmlTxt) {
    if(xmlTxt == null) {
      return null;
    }

    int nlPos = xmlTxt.indexOf('\n');
    if(nlPos < 0) {
      return xmlTxt;
    }

    StringBuffer buf = new StringBuffer();

    int lastPos = 0;
    while (true) {
      int curPos = xmlTxt.indexOf('\n', lastPos);
      if(curPos < 0) {
        buf.append(xmlTxt.substring(lastPos));
        break;
      }

      String subTxt = xmlTxt.substring(lastPos, curPos).trim();
      if(subTxt.length() > 0) {
        if(buf.length() > 0) {
          buf.append(' ');
        }
        buf.append(subTxt);
      }

      lastPos = curPos + 1;
    }

    return buf.toString();
  }

  public static ArrayList parse(String xmlTxt)
    throws DOMProdTestException, IOException, ParserConfigurationException,
           SAXException
  {
    if(xmlTxt == null) {
      throw new DOMProdTestException("XML string is null");
    }

    final String realXML = loseWhitespace(xmlTxt);

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // don't resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities",
                       false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities",
                       false);
    DocumentBuilder builder = factory.newDocumentBuilder();

    Document doc = builder.parse(new InputSource(new StringReader(realXML)));
    if(doc == null) {
      throw new DOMProdTestException("XML document is empty");
    }

    // Only the document's first child is checked, so any other node placed before the root element
    // makes the parse fail.
    Node node = doc.getFirstChild();
    if(node.getNodeType() != Node.ELEMENT_NODE ||
        !node.getNodeName().equals("stf:result"))
    {
      throw new DOMProdTestException("Top node is '" + node.getNodeName() + "'" +
                                     " not 'stf:result'");
    }

    ArrayList reslist = new ArrayList();

    // Every element under the root is treated as one test result, and its tag name becomes the
    // test name.
    for (node = getNonTextNode(node.getFirstChild()); node != null; node = getNonTextNode(node.getNextSibling())) {
      // Ignore nodes other than elements.
      if (node.getNodeType() != Node.ELEMENT_NODE ||
          node.getNodeName() == null)
      {
        continue;
      }

      // assume it's a test result
      STFResult res;
      try {
        res = parseResults(node, realXML);
      } catch(DOMProdTestException ex) {
        // alert the caller that one or more tests could not be parsed
        reslist.add(ex);

        // skip this test and go on to the next one
        res = null;
      }

      if(res != null) {
        reslist.add(res);
      }
    }

    return reslist;
  }

  /**
   * Handles each child of a parameters block. testRunnable, passed and boardID set the result's
   * flags and serial instead of becoming parameters. Every other element's trimmed text is added
   * under its name, and a repeated name keeps the first value and prints a warning.
   */
  private static void parseParameters(STFResult result, Node node)
    throws DOMProdTestException
  {
    for (node = getNonTextNode(node.getFirstChild()); node != null; node = getNonTextNode(node.getNextSibling())) {
      String paramName = node.getNodeName();
      if (paramName != null) {
        paramName = paramName.trim();
      }
      if (paramName == null || paramName.length() == 0) {
        System.err.println("Skipping unnamed parameter");
        continue;
      }

      if (paramName.equals("testRunnable")) {
        result.setRunnable(getBooleanValue(node));
        continue;
      }
      if (paramName.equals("passed")) {
        result.setPassed(getBooleanValue(node));
        continue;
      }
      if (paramName.equals("boardID")) {
        result.setBoardId(getValue(node));
        continue;
      }

      String paramVal = getValue(node);
      if(paramVal == null) {
        System.err.println("Skipping parameter '" + paramName +
                           "' with null value");
      } else {
        boolean added = result.addParameter(paramName, paramVal.trim());
        if(!added) {
          System.err.println("Multiple values found for parameter '" +
                             paramName + "'");
        }
      }
    }
  }

  /**
   * Returns a result only when it has a name, a version, a board id and at least one parameter;
   * otherwise it throws and quotes the full XML. Unknown child elements are logged and ignored.
   */
  private static STFResult parseResults(Node node, String xmlTxt)
    throws DOMProdTestException
  {
    String name = node.getNodeName();
    if (name != null) {
      name = name.trim();
    }
    if (name == null || name.length() == 0) {
      throw new DOMProdTestException("Test name is empty or missing");
    }

    STFResult result = new STFResult(name, xmlTxt);

    // verify/save name/value
    for (node = node.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.TEXT_NODE) {
        continue;
      }

      if (node.getNodeType() != Node.ELEMENT_NODE) {
        System.err.println("Ignoring non-element result node");
        continue;
      }

      String nodeName = node.getNodeName();
      if(nodeName == null) {
        continue;
      }

      if (nodeName.equals("version")) {
        parseVersion(result, node);
      } else if (nodeName.equals("description")) {
        result.setDescription(getValue(node));
      } else if (nodeName.equals("parameters")) {
        parseParameters(result, node);
      } else {
        System.err.println("Ignoring result node '" + nodeName + "'");
      }
    }

    if(result.getName() == null) {
      throw new DOMProdTestException("Test " + name + " result has no" +
                                     " name: " + xmlTxt);
    }
    if(result.getVersion() == null) {
      throw new DOMProdTestException("Test " + name + " result has no" +
                                     " version: " + xmlTxt);
    }
    if(result.getBoardId() == null) {
      throw new DOMProdTestException("Test " + name + " result has no" +
                                     " board ID: " + xmlTxt);
    }
    if(!result.hasParameters()) {
      throw new DOMProdTestException("Test " + name + " result has no" +
                                     " parameters: " + xmlTxt);
    }
    if(!result.isComplete()) {
      throw new DOMProdTestException("Test " + name + " information is" +
                                     " incomplete: " + xmlTxt);
    }

    return result;
  }

  /**
   * Builds the version as major.minor from the element's attributes, so major=2 and minor=5 give
   * "2.5", and throws if either value is null. Only the first non-text child is checked for a
   * nested parameters block.
   */
  private static void parseVersion(STFResult result, Node node) throws DOMProdTestException {
    NamedNodeMap map = node.getAttributes();
    String major = getValue(map.getNamedItem("major"));
    String minor = getValue(map.getNamedItem("minor"));

    if(major == null || minor == null) {
      throw new DOMProdTestException("Couldn't get version major/minor number");
    }

    result.setVersion(major + "." + minor);

    // parameters may be nested inside the version element
    node = getNonTextNode(node.getFirstChild());
    if(node != null && node.getNodeType() == Node.ELEMENT_NODE &&
       node.getNodeName().equals("parameters"))
    {
      parseParameters(result, node);
    }
  }
}
