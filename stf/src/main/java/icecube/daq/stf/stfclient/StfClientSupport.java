package icecube.daq.stf.stfclient;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Services needed to extract useful information regarding the setup file
 * format.
 *
 */
public class StfClientSupport {

    /** Element name of the whole setup document. */
    private static final String SETUP_ELEMENT_NAME = "setup";
    /** Namespace of the whole setup document. */
    private static final String SETUP_NAMESPACE_URI =
        "http://glacier.lbl.gov/icecube/daq/stf";

    /** Setup file doesn't match expectations. */
    private StfException NOT_A_SETUP_FILE = new StfException("This is not STL setup file");

    /** Source of the setup document. */
    private InputStream inputStream;

    /** Holds the setup file read from the stream. */
    private Document document;

    /** The test name extracted from the file. */
    private String testName;
    /** Whether or not a valid file is required. */
    private boolean validate;

    /**
     * Get the document refered to by the stream.
     *
     * @return null if the document cannot be read
     *
     * @exception NullPointerException
     *     if the input stream has not been set
     */
    public Document getSetupDocument() {
        // only parse the file once
        if (null != document) {
            // The document is parsed once per stream; setInputStream with a different stream
            // clears this cache.
            return document;
        }
        // read the file and check the root tag
        Document fileDoc = readSetupDocument();
        // readSetupDocument returns null on any parse, configuration or I/O failure.
        if (null == fileDoc) {
            return null;
        }
        // purpose 1: verify correct root tag and namespace
        Element rootElement = fileDoc.getDocumentElement();
        // Matching is by local name and namespace URI, so any prefix is accepted; getLocalName is
        // only set because the factory is namespace aware.
        if (!SETUP_ELEMENT_NAME.equals(rootElement.getLocalName()) ||
            !SETUP_NAMESPACE_URI.equals(rootElement.getNamespaceURI())) {

            // On a failed check the document stays null, so a later call parses the stream again.
            return null;
        }
        // get the first element child of the root
        NodeList childNodes = rootElement.getChildNodes();
        Node firstChild = null;
        Node childNode;
        int i;
        int length = childNodes.getLength();
        boolean childNotFound = true;
        // we can't use item(0), because text nodes may precede the first
        // element
        for (i = 0; length != i && childNotFound; i++) {
            // if we found the first node
            if (Node.ELEMENT_NODE == (childNode = childNodes.item(i)).getNodeType()) {
                // no need to loop again
                childNotFound = false;
                firstChild = childNode;
            }
        }
        // purpose 2: verify correct first level child
        if (childNotFound) {
            return null;
        }

        // The document and testName are stored only after every check passes.
        this.document = fileDoc;
        // get the name
        testName = firstChild.getNodeName();
        // send back the doc
        return this.document;
    }

    /**
     * Get the test name.
     *
     * @return name of the test to be run
     *
     * @exception StfException
     *     if the setup document is missing or has an invalid format
     * @exception NullPointerException
     *     if the input stream has not been set
     */
    public String getTestName() throws StfException {
        if (null == getSetupDocument()) {
            // The same exception object is thrown on every failure, so its stack trace shows where
            // this support object was built.
            throw NOT_A_SETUP_FILE;
        }
        return testName;
    }

    /**
     * Parse the file.
     *
     * @return document object model for the setup file
     */
    private Document readSetupDocument() {
        // Fails before any parser is created when setInputStream was never called with a stream.
        if (null == inputStream) {
            throw new NullPointerException("No source for the document has " +
                                           "been specified.");
        }
        // get a new builder instance
        DocumentBuilderFactory builderFactory =
            DocumentBuilderFactory.newInstance();
        // validate only if requested
        builderFactory.setValidating(validate);
        // namespaces are used in these files
        builderFactory.setNamespaceAware(true);
        // the file to be returned
        Document doc;
        try {
            // do not resolve external entities
            builderFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            // get an instance of DocumentBuilder
            DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
            // set up a standard document handler
            docBuilder.setErrorHandler(new ErrorHandler() {

                // ignore fatal errors
                public void fatalError(SAXParseException e)
                    throws SAXException {
                }

                // throw errors
                public void error(SAXParseException e)
                    throws SAXParseException {

                    // Rethrowing makes recoverable errors, such as validity errors when
                    // validating, end the parse and return null.
                    throw e;
                }

                // print and ignore warnings
                public void warning(SAXParseException e)
                    throws SAXParseException {

                    System.out.println(
                        "** Warning" +
                        ", line " + e.getLineNumber() +
                        ", uri " + e.getSystemId()
                    );
                    System.out.println("   " + e.getMessage());
                }
            }); // setErrorHandler
            // parse the file
            doc = docBuilder.parse(inputStream);
        } catch (SAXException saxe) {
            // All failures return null, so callers cannot tell the causes apart.
            return null;
        } catch (ParserConfigurationException pce) {
            return null;
        } catch (IOException ioe) {
            return null;
        }

        return doc;
    }

    /**
     * Set the source of a setup file.
     *
     * @param stream
     *     object that represents the shared setup file
     */
    public void setInputStream(InputStream stream) {
        // Setting the same stream again keeps the cached document; a new stream clears it.
        if (inputStream == stream) {
            return;
        }
        inputStream = stream;
        document = null;
    }

    /**
     * Tell the setup parser whether to accept only valid files.
     *
     * @param validate
     *     <code>true</code> if only valid files should be accepted
     */
    public void setValidate(boolean validate) {
        // Takes effect at the next parse; a document already cached is not re-checked.
        this.validate = validate;
    }
}
