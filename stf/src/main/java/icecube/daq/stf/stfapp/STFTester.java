/*
 * Runs a sequence of tests on one DOM over its serial link on a worker thread and reports the
 * outcomes to two listener lists. For each test from the iterator, test resets the client, sends
 * the setup path, runs the test by name, fetches its XML, stores it in the database and then reads
 * its passed element. Each test's outcome goes to the data listeners. run folds those outcomes
 * into one overall pass flag and sends it, or an error event, to the result listeners as a single
 * final event.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.domhub.common.messaging.SerialCom;
import icecube.daq.stf.domio.DOM;
import icecube.daq.stf.stfclient.SerialClient;
import icecube.daq.stf.stfclient.StfClient;
import icecube.daq.stf.stfclient.StfException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class STFTester
    implements Runnable {

    private DOM dom;
    private Iterator testsIterator;
    private boolean isDomTest;
    private DatabaseManager db;
    private StfClient client;
    private Logger logger = Logger.getLogger("icecube.daq.stf.stfapp");
    private SerialCom serialCom;
    /**
     * Volatile so that a stop() call from another thread is seen by the loop in run.
     */
    private volatile boolean stop;
    private LinkedList dataListeners;
    private LinkedList resultListeners;
    /**
     * Passed along with every result to the database.
     */
    private float temperature;

    public STFTester(DOM dom, DatabaseManager db, Iterator testsIterator,
                     float temperature, boolean isDomTest) throws IOException {

        this.db = db;
        dataListeners = new LinkedList();
        this.temperature = temperature;
        resultListeners = new LinkedList();
        this.dom = dom;
        this.testsIterator = testsIterator;
        this.isDomTest = isDomTest;
        stop = false;
        serialCom = dom.getSerialCom();
        client = new SerialClient(serialCom);
    }

    public void run() {
        boolean passed = true;

        logger.info("Test execution thread started for " + dom.getDOMID());

        // Checked only before each test, so a test that is already running finishes first.
        while (testsIterator.hasNext() && !stop) {
            STFTest test = (STFTest) testsIterator.next();
            try {
                // Any single failure makes the overall result false, but the remaining tests still
                // run.
                if (!test(test)) {
                    passed = false;
                }
            }
            catch (IOException ioException) {
                logger.error(ioException);
                postResult(new TestEvent("IOException", false, dom.getDOMID(),
                                         dom.getSerial(), ioException));
                return;
            } catch (StfException stfException) {
                logger.error(stfException);
                postResult(new TestEvent("STFException", false, dom.getDOMID(),
                                         dom.getSerial(), stfException));
                return;
            } catch (DOMProdTestException domProdTestException) {
                logger.error(domProdTestException);
                postResult(new TestEvent("DOMProdTestException", false,
                                         dom.getDOMID(), dom.getSerial(),
                                         domProdTestException));
                return;
            }
        }

        // A stopped run reports failure even if every completed test passed.
        if (stop) {
            postResult(new TestEvent(false, dom.getDOMID(), dom.getSerial()));
        }
        else {
            postResult(new TestEvent(passed, dom.getDOMID(), dom.getSerial()));
        }

        logger.info("Execution thread returning for " + dom.getDOMID());
    }

    public void stop() {
        stop = true;
    }

    public void addDataListener(STFDataListener dataListener) {
        dataListeners.add(dataListener);
    }

    public void addResultListener(STFDataListener dataListener) {
        resultListeners.add(dataListener);
    }

    /**
     * Replaces the lists rather than clearing them, so an iteration already in progress in
     * postResult or postTestData keeps working on the old list.
     */
    public void removeAll() {
        dataListeners = new LinkedList();
        resultListeners = new LinkedList();
    }

    private void postResult(TestEvent event) {
        Iterator iterator = resultListeners.iterator();
        while (iterator.hasNext()) {
            ((STFDataListener) iterator.next()).testPerformed(event);
        }
    }

    private void postTestData(TestEvent event) {
        Iterator iterator = dataListeners.iterator();
        while (iterator.hasNext()) {
            ((STFDataListener) iterator.next()).testPerformed(event);
        }
    }

    /**
     * The steps run in this order: reset, setup, run, fetch results, store. Results are stored
     * before they are parsed, so even unparseable output reaches the database. Parse errors fail
     * only this test and are reported to the data listeners along with the XML; client and
     * database errors propagate to run.
     */
    private boolean test(STFTest test) throws StfException, IOException,
        DOMProdTestException {

        String xmlResults;

        client.resetService();
        client.sendSetup(test.getPath());
        client.run(test.getName());

        xmlResults = client.getResults(test.getName());

        db.addResultToDatabase(xmlResults, isDomTest, temperature);

        boolean passed = false;
        try {
            passed = parseOutput(xmlResults);
        }
        catch (ParserConfigurationException ex) {
            logger.error(ex);
            postTestData(new TestEvent("ParserConfigurationException", false,
                                       dom.getDOMID(), dom.getSerial(),
                                       test.getModifiedName(), xmlResults));
            return false;
        }
        catch (IOException ex) {
            logger.error(ex);
            postTestData(new TestEvent("IOException", false, dom.getDOMID(),
                                       dom.getSerial(), test.getModifiedName(),
                                       xmlResults));
            return false;
        }
        catch (SAXException ex) {
            logger.error(ex);
            postTestData(new TestEvent("SAXException", false, dom.getDOMID(),
                                       dom.getSerial(), test.getModifiedName(),
                                       xmlResults));
            return false;
        }

        postTestData(new TestEvent(passed, dom.getDOMID(), dom.getSerial(),
                                   test.getModifiedName(), xmlResults));

        return passed;
    }

    /**
     * parseOutput method looks through the test string and checks whether the
     * test passed or failed.
     * @param xml a String of xml data
     * @return true if the test passed, false otherwise
     */
    private boolean parseOutput(String xml) throws ParserConfigurationException,
        IOException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // keep external entities out of the parsed test output
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db;

        db = dbf.newDocumentBuilder();

        Document doc = db.parse(new InputSource(new StringReader(xml)));

        Element el = (Element) doc.getElementsByTagName("passed").item(0);
        // No passed element, or an empty one, is a failure.
        if (el == null || !el.hasChildNodes()) {
            return false;
        }

        NodeList nodes = el.getChildNodes();
        // A Boolean built from a string is true only for the text true in any letter case, so any
        // other text counts as a failure.
        return (new Boolean(nodes.item(0).getNodeValue())).booleanValue();
    }
}
