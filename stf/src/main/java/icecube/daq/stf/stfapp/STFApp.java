package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.stftest.ProductUtil;
import icecube.daq.db.stftest.STFRun;
import icecube.daq.domhub.common.ChannelUnavailableException;
import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMStatusList;
import icecube.daq.stf.domio.DOM;
import icecube.daq.stf.domio.DOMHubDOM;
import icecube.daq.stf.domio.DorDOM;
import icecube.daq.stf.domio.TerminalDOM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Facilitates interactions between the STF and DOMs over a DOM
 * communication interface, currently either a DOMHub's DOMHubCom or the
 * STF Terminal Server. Controls file system access used to locate and read
 * configuration xml files and write log files.  Database access is presumed
 * to be via a .domcal.properties file or a /usr/local/etc/domcal.properties 
 * file.  A /usr/local/etc/dh.properties file may optionally exist as well.
 */
public class STFApp implements DatabaseManager {
    /**
     * Name for results log file.
     */
    public static final String RESULT_LOG_NAME = "stf_results.txt";
    /**
     * Name for fail log file.
     */
    public static final String FAIL_LOG_NAME = "stf_fail.txt";
    /**
     * Connect to only odd ports of TS
     */
    public static final int ODD_ONLY = 1;
    /**
     * Connect to only even ports of TS
     */
    public static final int EVEN_ONLY = 2;
    /**
     * Connect to all ports of TS
     */
    public static final int EVEN_AND_ODD = 0;
    /**
     * Logger for STFApp.
     */
    private Logger logger = Logger.getLogger("icecube.daq.stf.stfapp");
    /**
     * LinkedList for maintaining reference to DOM objects, ascii or
     * DOMHubCom
     */
    private LinkedList doms;
    /**
     * TreeSet for maintaining reference to STFTest object setups
     */
    private TreeSet tests;
    /**
     * LinkedList of listeners for all test pass or fail events
     */
    private LinkedList resultListeners;
    /**
     * LinkedList of listeners for all test events, pass and fail
     */
    private LinkedList dataListeners;
    /**
     * LinkedList of DOMHubCom Naming strings
     */
    private LinkedList domHubComs;
    /**
     * LinkedList of current STFTesters
     */
    private LinkedList testers;
    /**
     * Running with local dor interface or not.
     */
    private boolean isDorEnabled;
    /**
     * ProdUtil object for db access
     */
    private ProductUtil prodUtil;
    /**
     * STFRun object
     */
    private STFRun stfRun = null;
    /**
     * Logging listener for all test pass/fail events
     */
    private LogListener rListener;
    /**
     * Logging listener for just test fail events
     */
    private LogListener fListener;
    /**
     * Properties from dh.properties; provides the list of DOMs to ignore
     */
    private Properties dhProps;
    /**
     * Connection object for accessing the DOM name table
     */
    private Connection dnConnection;

    /**
     * STFApp constructor.
     */
    public STFApp() {
        doms = new LinkedList();
        tests = new TreeSet();
        resultListeners = new LinkedList();
        dataListeners = new LinkedList();
        domHubComs = new LinkedList();
        testers = new LinkedList();
        isDorEnabled = false;

        // create STFRun object, deempt Exceptions as all are fatal.
        try {
            // Any failure to open the run is fatal, and the process exits.
            stfRun = new STFRun();
        } catch (Exception e) {
            logger.fatal(e);
            System.exit(-1);
        }

        prodUtil = new ProductUtil(stfRun);

        // create fail and result log file
        String userDir = System.getProperty("user.dir");
        String pathName = (userDir.endsWith("/")) ? userDir : userDir + "/";
        try {
            // Both log files are opened for appending in the working directory. The result log
            // records passes and failures, while the fail log records failures only. If either
            // file cannot be opened, the process exits.
            rListener = new LogListener(new FileOutputStream(pathName +
                                                             RESULT_LOG_NAME,
                                                             true),
                                        true);
            fListener = new LogListener(new FileOutputStream(pathName +
                                                             FAIL_LOG_NAME,
                                                             true),
                                        false);

        } catch (FileNotFoundException e){
            logger.fatal("Cannot write log to working directory -- quitting " +
                         e);
            System.exit(-1);
        }

        // read in properties file
        dhProps = new Properties();
        try {
            File f = new File("/usr/local/etc/dh.properties");
            // A missing or unreadable dh.properties leaves dhProps empty, and load errors are
            // ignored.
            if (f.exists() && f.canRead()) {
                FileInputStream in = new FileInputStream(f);
                try {
                    dhProps.load(in);
                } finally {
                    in.close();
                }
            }
            logger.debug("Found properties file /usr/local/etc/dh.properties");
        } catch (Exception t) {
            ;
        }

        // Initialize the DOM name connection
        dnConnection = null;
        try {
            Properties properties = new Properties();
            // The copy in the user's home directory takes precedence over /usr/local/etc.
            File file =
                new File(System.getProperty("user.home")+"/.domcal.properties");
            if (!file.exists())
                file = new File("/usr/local/etc/domcal.properties");
            FileInputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }

            // Each property falls back to a built-in default when the file does not set it.
            Class.forName(properties.getProperty("icecube.daq.domcal.db.driver",
                            "com.mysql.jdbc.Driver"));

            dnConnection =
                DriverManager.getConnection
                   (properties.getProperty("icecube.daq.domcal.db.url",
                                           "jdbc:mysql://localhost/fat"),
                    properties.getProperty("icecube.daq.domcal.db.user",
                                           "stfuser"),
                    properties.getProperty("icecube.daq.domcal.db.passwd",
                                           "PASSWORD_PLACEHOLDER"));
        } catch (Exception ex) {
            logger.warn("Error initializing DOM name connection");
            dnConnection = null;
        }

        // Both log listeners are registered as data listeners, so every tester gets a copy of
        // them.
        addDataListener(rListener);
        addDataListener(fListener);
    }

    /**
     * Connect to a DOMHubCom and create a DOM for every DOMAddress returned.
     *
     * @param domhubCom  name of the DOMHubCom
     *
     * @throws RemoteException                if cannot activate DOMHubCom object
     * @throws NotBoundException              if service name is not in the
     *                                        RMI registry
     * @throws MalformedURLException          if domhubCom is not a valid URL
     * @throws IOException                    if IO problem in constructor
     * @throws DHDriverException              from DOMHubCom
     * @throws ChannelUnavailableException    if one or more channels not available
     */
    public void connect(String domhubCom) throws RemoteException,
                                                 NotBoundException,
                                                 MalformedURLException,
                                                 IOException,
                                                 DHDriverException,
                                                 ChannelUnavailableException {
        logger.info("Connecting to DOMHub " + domhubCom);
        DOMHubCom dc = (DOMHubCom) Naming.lookup(domhubCom);
        // Power-cycles every channel, waiting one second between down and up. An interrupt during
        // the wait shortens it without being reported.
        dc.powerDownAllChannels();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException yrem) {
            ;
        }
        try {
            dc.powerUpAllChannels();
        } catch (DHDriverException dhde) {
            logger.error(dhde);
            return;
        }
        // Only the RMI name is kept. close() looks the hub up again by this name to power it down.
        domHubComs.add(domhubCom);
        DOMStatusList dsl = dc.getDOMStatusList();
        logger.info("Found " + dsl.getDOMCount() + " DOMs on " + domhubCom);
        for (int i = 0; i < dsl.getDOMCount(); i++) {
            logger.info("Found DOM with DOMID " +
                        dsl.getDOMStatus(i).getDOMID());
            addDOM(new DOMHubDOM(dsl.getDOMStatus(i).getDOMID(), dc));
        }
        // Checks every connected DOM, not just those on this hub, so the warning appears only when
        // nothing at all is connected.
        if (doms.size() == 0) {
            logger.warn("No DOMs available");
        }
    }

    /**
     * Connect to a Terminal Server.
     *
     * @param device the device address of the DOM Terminal Server
     * @param startPort the first port to connect to
     * @param numberPorts the number of ports allocated to DOM's
     * @param oddServerEven indicates to connect to only odd or even ports
     */
    public void connect(String device,
                        int startPort,
                        int numberPorts,
                        int oddServerEven) {
        logger.info("Connecting to Terminal Server at " + device);
        HashSet tThreads = new HashSet();
        // Covers ports startPort through startPort + numberPorts - 1. For example, startPort 5 and
        // numberPorts 4 give 5 to 8, and ODD_ONLY then keeps only 5 and 7.
        for (int port = startPort; port < numberPorts + startPort; port++) {
            if ((oddServerEven == ODD_ONLY && port % 2 == 0) ||
                (oddServerEven == EVEN_ONLY && port % 2 == 1)) {
                continue;
            }
            Thread t = new Thread(new TRunnable(device, port));
            t.start();
            tThreads.add(t);
        }

        /* wait for the connect threads to finish, giving up after
         * 30 seconds.
         */
        long startTime = System.currentTimeMillis();
        // Polls every 500 ms instead of joining, so the wait can stop after 30 seconds. Threads
        // still running at that point are not stopped and may still add their DOM after this
        // method returns. With no ports selected, the loop ends after one sleep.
        boolean threadsDead = false;
        while (threadsDead == false) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException yrem) {
                ;
            }
            if (System.currentTimeMillis() - startTime > 30000) {
                logger.error("connect() timed out.");
                logger.error("***WARNING*** At least one DOM is missing from" +
                             " this run! ***WARNING***");
                break;
            }
            threadsDead = true;
            for (Iterator i = tThreads.iterator(); i.hasNext(); ) {
                Thread t = (Thread) i.next();
                if (t.isAlive()) {
                    threadsDead = false;
                }
            }
        }

        if (doms.size() == 0) {
            logger.warn("No DOMs available");
        }
    }

    /**
     * Makes a HashSet of the ignorable dom CWDs.
     * @param doms the dom CWDs to check against the ignoreDOM property
     * @return ignorables a HashSet containing the ignorable dom CWDs
     */
    private HashSet ignorables(String[] doms) {
        // Ignore entries match case-insensitively, but the set holds the caller's own strings, so
        // contains() at the call site succeeds. If dh.properties was not loaded or has no
        // ignoreDOM, nothing is ignored.
        HashSet ignorables = new HashSet(doms.length);

        String ignoreList = dhProps.getProperty("ignoreDOM");
        if (ignoreList != null) {
            // Entries may be separated by spaces, commas or line breaks.
            StringTokenizer tk = new StringTokenizer(ignoreList, " ,\n\r");
            while (tk.hasMoreTokens()) {
                String ig = tk.nextToken();
                for (int i = 0; i < doms.length; i++) {
                    if (ig.equalsIgnoreCase(doms[i])) {
                        ignorables.add(doms[i]);
                    }
                }
                logger.debug("Ignoring dom " + ig);
            }
        }

        return ignorables;
    }

    /**
     * Connect to a list of DORs.
     *
     * @param doms the list of ascii DOR interface names: "box" X "card" Y "pair" Z
     *
     * @throws DHDriverException  from DOR
     * @throws IOException        from DOR
     */
    public void connect(String[] doms) throws DHDriverException, IOException {
        // The parameter doms shadows the field, which is why the field is written as this.doms
        // below.
        HashSet ignorables = ignorables(doms);
        HashSet dThreads = new HashSet(doms.length);
        logger.info("Connecting directly to local DOR interfaces");
        for (int i = 0; i < doms.length; i++) {
            if (!ignorables.contains(doms[i])) {
                logger.info("Adding " + doms[i]);
                Thread t = new Thread(new DRunnable(doms[i]));
                dThreads.add(t);
                t.start();
            }
        }

        /* wait for the connect threads to finish, giving up after
         * 30 seconds.
         */
        long startTime = System.currentTimeMillis();
        // Same 30-second polling wait as the terminal server connect. A DOR thread that outlives
        // it keeps running and can still add its DOM afterwards.
        boolean threadsDead = false;
        while (threadsDead == false) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException yrem) {
                ;
            }
            if (System.currentTimeMillis() - startTime > 30000) {
                logger.error("connect() timed out.");
                logger.error("***WARNING*** At least one DOM is missing from" +
                             " this run! ***WARNING***");
                break;
            }
            threadsDead = true;
            for (Iterator i = dThreads.iterator(); i.hasNext(); ) {
                Thread t = (Thread) i.next();
                if (t.isAlive()) {
                    threadsDead = false;
                }
            }
        }

        if (this.doms.size() == 0) {
            logger.warn("No DOMs available");
        }
    }

    /**
     * Connect to all possible DOR interfaces.
     *
     * @throws DHDriverException if problem with DOR driver
     * @throws IOException if IO problem with file system
     */
    public void connect() throws DHDriverException, IOException {
        String[] dors = new String[64];
        for (int i = 0; i < dors.length; i++) {
            // Builds the 64 three-character DOR names as card, wire and pair: card is i / 8 (0 to
            // 7), wire is (i / 2) % 4 (0 to 3), and pair is A for even i and B for odd. For
            // example, i = 0 gives "00A", i = 13 gives "12B" and i = 63 gives "73B".
            dors[i] = "" + (i / 8) + ((i / 2) % 4) + ((i % 2 == 0) ? "A" : "B");
        }
        connect(dors);
    }

    /**
     * Disconnect from DORs or DomHubs.
     *
     * @param cwds the list of cards, wires, and pairs to be disconnected
     * 
     * @throws DHDriverException if problem with DOR driver
     * @throws IOException if IO problem with file system
     */
    public void disconnect(String[] cwds) throws DHDriverException,
                                                 IOException {       
        for (int i = 0; i < cwds.length; i++) {            
            // Takes three-character keys in the form used by getDOMByCWD(). Keys with no matching
            // DOM are ignored.
            DOM dom = getDOMByCWD(cwds[i]);
            if (dom != null) {
                // Removed from the list before dispose(), so lookups made meanwhile no longer
                // return it.
                removeDOM(dom);
                dom.dispose();
            }
        }
    }

    /**
     * Get an Iterator of Strings representing DOMIDs of available DOMs.
     *
     * @return Iterator of Strings representing DOMIDs
     */
    public Iterator getDOMIDs() {
        LinkedList domIDs = new LinkedList();
        Iterator dI = doms.listIterator();
        while (dI.hasNext()) {
            domIDs.add(((DOM) dI.next()).getDOMID());
        }
        return domIDs.listIterator();
    }

    /**
     * Get an Iterator of Strings representing DOMIDs of available DOMs
     * ordered by CWD.
     *
     * @return Iterator of Strings representing DOMIDs
     */
    public Iterator getSortedDOMIDs() {
        // sorted by CWD instead of DOMID
        TreeMap sortMap = new TreeMap();
        for (Iterator iter = getDOMIDs(); iter.hasNext(); ) {
            String domID = (String) iter.next();
            // Keyed by wire pair, then DOMID, so the values come out in string order of wire
            // pair and DOMs reporting the same wire pair (terminal server DOMs) are all kept.
            sortMap.put(getWirePair(domID) + " " + domID, domID);
        }
        return sortMap.values().iterator();
    }

    /**
     * Get an Iterator of Strings representing the names of the test
     * configuration XML files.
     *
     * @return Iterator of Strings representing names of test
     *         configuration XML files, empty if loadTestFiles() or
     *         appendTestFiles() has not been called
     */
    public Iterator getTests() {
        LinkedList testNames = new LinkedList();
        for (Iterator i = tests.iterator(); i.hasNext(); ) {
            STFTest stft = (STFTest) i.next();
            testNames.add(stft.getModifiedName());
        }
        return testNames.listIterator();
    }

    /**
     * Get a HashMap with keys of test parameter names names and values of the
     * parameter values.
     *
     * @param testName The name of the test, typically the name of the
     * XML file in which the test is configured.
     *
     * @return HashMap containing test parameters
     *
     * @throws ParserConfigurationException from DocumentBuilder
     * @throws SAXException from DocumentBuilder
     * @throws IOException from DocumentBuilder
     */
    public HashMap getParameters(String testName) throws
                                             ParserConfigurationException,
                                             SAXException,
                                             IOException {
        // An unknown test name yields null here, and the getPath() call below then throws.
        STFTest stft = getSTFTestByName(testName);

        // get DOM Document of the test setup
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document d = db.parse(stft.getPath());
        // Reads only the first parameters element. Every descendant element, nested ones included,
        // becomes an entry whose value is the value of its first child node.
        Element e = (Element) d.getElementsByTagName("parameters").item(0);
        NodeList nl = e.getElementsByTagName("*");
        // A LinkedHashMap keeps document order. A repeated tag name keeps its first position but
        // takes the later value.
        HashMap parameters = new LinkedHashMap();
        for (int i = 0; i < nl.getLength(); i++) {
            Element me = (Element) nl.item(i);
            String var = me.getChildNodes().item(0).getNodeValue();
            parameters.put(me.getTagName(), var);
        }
        return parameters;
    }

    /**
     * Set the test parameters with values from a HashMap.
     *
     * @param testName The name of the test, typically the name of the
     * XML file in which the test is configured.
     * @param hm HashMap of test parameter values with keys being the names
     * of the individual parameters
     *
     * @throws ParserConfigurationException from DocumentBuilder
     * @throws TransformerConfigurationException from Transformer
     * @throws TransformerException from Transformer
     * @throws SAXException from DocumentBuilder
     * @throws IOException from DocumentBuilder
     */
    public void setParameters(String testName, HashMap hm) throws
                                      ParserConfigurationException,
                                      TransformerException,
                                      TransformerConfigurationException,
                                      SAXException,
                                      IOException {
        STFTest stft = getSTFTestByName(testName);

        // get DOM Document of the test setup
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document d = db.parse(stft.getPath());

        // Each key updates only the first element with that tag anywhere in the document, and only
        // its first child node. Values must be Strings.
        for (Iterator i = hm.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            String value = (String) hm.get(key);
            d.getElementsByTagName(key).item(0).getChildNodes().item(0)
                .setNodeValue(value);
        }

        // Writes the document back over the same setup file.
        Source source = new DOMSource(d);
        Result result = new StreamResult(new File(stft.getPath()));
        Transformer trans =
            TransformerFactory.newInstance().newTransformer();
        trans.transform(source, result);
    }

    /**
     * Load test configuration xml files from specified filepath and all
     * subdirectories.  This method clears any previously loaded test
     * configurations.
     *
     * @param filepath path to test configuration xml files
     *
     * @throws ParserConfigurationException from DocumentBuilder
     * @throws FileNotFoundException if filepath is empty
     */
    public void loadTestFiles(String filepath) throws
        ParserConfigurationException, FileNotFoundException {
        // An empty path is rejected, and a missing separator is appended before searching.
        if (filepath.length() == 0) throw new FileNotFoundException();
        String separator = System.getProperty("file.separator");
        if (!filepath.endsWith(separator)) {
            filepath = filepath + separator;
        }
        // Replaces the whole set, so tests loaded earlier can no longer be found by name.
        tests = new TreeSet();
        loadTests(filepath);
    }

    /**
     * Append test configuration xml files in specified filepath and all
     * subdirectories to the existing list of available tests.
     *
     * @param filepath path to test configuration xml files
     *
     * @throws ParserConfigurationException from DocumentBuilder
     * @throws FileNotFoundException if filepath is empty
     */
    public void appendTestFiles(String filepath) throws
        ParserConfigurationException, FileNotFoundException {
        if (filepath.length() == 0) throw new FileNotFoundException();
        String separator = System.getProperty("file.separator");
        if (!filepath.endsWith(separator)) {
            filepath = filepath + separator;
        }
        // Adds to the existing set. A file name already present gets a numbered modified name from
        // setName().
        loadTests(filepath);
    }

    /**
     * Place lock on this DOM, preventing sending Unix commands or
     * waveform data items.
     *
     * @param domID DOM to lock
     *
     * @throws IOException if IOException occurs
     */
    public void reserve(String domID) throws IOException {
        logger.info("Reserving " + domID + " for STF");
        DOM dom = getDOMByDOMID(domID);
        // Each value is written only when it differs from the target, so repeated calls change
        // nothing. An unknown domID makes dom null, and this line then throws.
        if (dom.getReservation() != 2) {
            dom.setReservation((byte) 2);
        }

        if (dom.getRunState() != 3) {
            dom.setRunState((byte) 3);
        }
    }

    /**
     * Release lock on this DOM, allowing normal control.
     *
     * @param domID DOM to unlock
     *
     * @throws IOException if IOException occurs
     */
    public void release(String domID) throws IOException {
        logger.info("Releasing " + domID + " reservation for STF");
        DOM dom = getDOMByDOMID(domID);
        // Each value is reverted only if it still holds exactly what reserve() set. Other states
        // are left as they are.
        if (dom.getReservation() == 2) {
            dom.setReservation((byte) 0);
        }
        logger.info(domID + " available  ");

        if (dom.getRunState() == 3) {
            dom.setRunState((byte) 2);
        }
        logger.info(domID + " set on iceboot");
    }

    /**
     * Get real Test name from loaded tests.
     *
     * @param name Test modified name, as found in the list of test names
     *  provided by the getTests() method to be disambiguated in some way
     *
     * @return a String showing the name of the Test as it appears in
     *   the xml file
     */
    public String getRealName(String name) {
        return getSTFTestByName(name).getName();
    }

    /**
     * Prepares a set of tests for a run of STFTesters.
     */
    public void initializeTest() {
        testers = new LinkedList();
    }

    /**
     * Run tests on this DOM.
     *
     * @param domID DOM on which to run test
     * @param names Iterator of String test names
     * @param autoRetry set to automatic retry for failures
     * @param version indicates version of SLC for testing
     *
     * @throws NullPointerException if the DOM or a test is not found
     * @throws IOException if IOException occurs
     * @throws DOMProdTestException if exception occurred in DOMProdTest
     * @throws SQLException if SQLException occurs
     * @return Thread for STFTester
     */
    public Thread test(String domID, Iterator names, boolean autoRetry,
        float version) throws IOException, DOMProdTestException, SQLException {
        // Recreates the run after close() has cleared it.
        if (stfRun == null) {
            stfRun = new STFRun();
        }
        DOM dom = getDOMByDOMID(domID);
        if (dom == null) {
            throw new NullPointerException(domID);
        }
        // Every name is resolved before the tester is created. An unknown name throws without
        // registering a tester or starting a thread.
        LinkedList tests = new LinkedList();
        while (names.hasNext()) {
            STFTest stft = getSTFTestByName((String) names.next());
            if (stft == null) {
                throw new NullPointerException();
            }
            tests.add(stft);
        }
        STFTester tester = new STFTester(dom, this, tests.iterator(),
                                         version, autoRetry);
        // Testers build up here until initializeTest() resets the list. stopTest() stops every
        // tester in it.
        testers.add(tester);
        // Listeners are copied into the tester when it is created. Listeners added later never
        // reach a tester that is already running.
        for (Iterator i = dataListeners.iterator(); i.hasNext(); ) {
            tester.addDataListener((STFDataListener) i.next());
        }
        for (Iterator i = resultListeners.iterator(); i.hasNext(); ) {
            tester.addResultListener((STFDataListener) i.next());
        }
        Thread testThread =
            new Thread(tester, domID + " Test Execution");
        logger.info("Starting test thread for " + domID +
                   "(" + testThread + ")");
        testThread.start();
        return testThread;
    }

    /**
     * Wait for all tests specified by Threads to complete.
     *
     * @param threads LinkedList of Threads
     *
     * @throws InterruptedException if interrupted while waiting for test
     */
    public void waitAllTests(LinkedList threads) throws InterruptedException {
        int c = 1;
        // Joins in list order. The total wait equals the time until the slowest thread finishes.
        for (Iterator i = threads.iterator(); i.hasNext(); ) {
            Thread testThread = (Thread) i.next();
            logger.info("waiting for thread " + c + " of " + threads.size() +
                        "(" + testThread + ")");
            testThread.join();
            c++;
        }
    }

    /**
     * Add listener for all tests events, passes and failures.
     *
     * @param l listener for all test events
     */
    public void addDataListener(STFDataListener l) {
        dataListeners.add(l);
    }

    /**
     * Add listener for all tests pass or fail events.
     *
     * @param l listener for all tests pass or fail events
     */
    public void addResultListener(STFDataListener l) {
        resultListeners.add(l);
    }

    /**
     * Removes all data and result listeners, replacing them with the
     * default log listener.
     */
    public void removeAll() {
        // Drops all added listeners but keeps the same two log listeners, so the log files keep
        // growing.
        dataListeners = new LinkedList();
        resultListeners = new LinkedList();
        addDataListener(rListener);
        addDataListener(fListener);
    }

    /**
     * Releases reservation for all DOMs and removing them from use
     * by STFApp.
     */
    public void clear() {
        try {
            close();
        } catch (DHDriverException dhde) {
            logger.error("Caught DHDriverException " + dhde.getMessage());
        }
        // Runs after close(), so reservations are released and hubs powered down before the
        // references are dropped.
        this.doms = new LinkedList();
        this.tests = new TreeSet();
        this.domHubComs = new LinkedList();
    }

    /**
     * Clean-up; this method should always be called when STFApp is no
     * longer needed.
     *
     * @throws DHDriverException if exception occurs in DOMHubCom
     */
    public void close() throws DHDriverException {
        stfRun = null;
        // close() leaves the lists intact. clear() is what empties them afterwards.
        for (Iterator i = doms.iterator(); i.hasNext(); ) {
            DOM dom = (DOM) i.next();
            try {
                // Same reversal as release(). dispose() runs whether or not the reversal
                // succeeded.
                if (dom.getReservation() == 2) {
                    dom.setReservation((byte) 0);
                }

                if (dom.getRunState() == 3) {
                    dom.setRunState((byte) 2);
                }
                dom.dispose();
            } catch (IOException ioe) {
                logger.error("STFApp shutdown error: " + ioe);
                dom.dispose();
            }
        }
        // Every hub recorded by connect() is looked up again and powered down. A failure is logged
        // and the loop moves on to the next hub.
        for (Iterator i = domHubComs.iterator(); i.hasNext(); ) {
            try {
                DOMHubCom dc = (DOMHubCom) Naming.lookup((String) i.next());
                dc.powerDownAllChannels();
            } catch (Exception e) {
                logger.error("STFApp shutdown unsuccessful " + e);
            }
        }
    }

    /**
     * Stop STFTesters and, consequently, their threads, and end any test
     * in progress.
     */
    public void stopTest() {
        for (Iterator i = testers.iterator(); i.hasNext(); ) {
            STFTester tester = (STFTester) i.next();
            tester.stop();
        }
    }

    /**
     * Method to return the wire pair associated with this dom.
     *
     * @param domID STRING id for associated dor
     *
     * @return String id for the wirepair of this DOM
     */
    public String getWirePair(String domID) {
        // Throws if no connected DOM has this ID.
        return getDOMByDOMID(domID).getWirePair();
    }

    /**
     * Check database for existence of DOM with DOR card, wire pair,
     * and mainboard id.
     *
     * @param mainboardID ID of mainboard to check
     *
     * @return value of verification, true if DOM exists
     *
     * @throws SQLException from ProductionUtil
     * @throws DOMProdTestException from ProductionUtil or if prodUtil is
     *         null
     * @throws IOException from ProductionUtil
     */
    public boolean isMainboardDatabased(String mainboardID) throws
        SQLException, DOMProdTestException, IOException {
        if (prodUtil != null) {
            return prodUtil.verifyMainboardId(mainboardID);
        } else {
            throw new DOMProdTestException("Cannot access database");
        }
    }

    /**
     * Database mainboard.
     *
     * @param mainboardID ID of mainboard to database
     * @param serial tag and serial number
     *
     * @throws DOMProdTestException from ProductionUtil or if prodUtil is
     *         null
     * @throws SQLException from ProductionUtil
     */
    public void databaseMainboard(String mainboardID, String serial) throws
        DOMProdTestException, SQLException {
        if (prodUtil != null) {
            // The database row is written before the local DOM is looked up. If that DOM is not
            // connected, the call throws after the insert.
            prodUtil.addMainboard(mainboardID, serial);
            getDOMByDOMID(mainboardID).setSerial(serial);
        } else {
            throw new DOMProdTestException("Cannot access database");
        }
    }

    /**
     * Get the non-production name for the DOM with provided mainboard
     * id from database.
     * 
     * @param m identifier for mainboard.
     * 
     * @return string from name table in database.
     */
    private String getDOMName(String m) {
        if (dnConnection != null) {
            try {
                PreparedStatement ps = dnConnection.prepareStatement(
                    "select * from doms where mbid=?");
                try {
                    ps.setString(1, m);
                    ResultSet rs = ps.executeQuery();
                    // A missing row makes this throw, and the catch turns it into null. An empty
                    // name is also returned as null.
                    rs.first();
                    String nm = rs.getString("name");
                    if (nm == null || nm.equals("")) return null;
                    else return nm;
                } finally {
                    // closing the statement closes its result set too
                    ps.close();
                }
            } catch (Exception ex) {
                return null;
            }
        } else
            return null;
    }

    /**
     * Get the mainboard tag/serial auxilliary configuration information 
     * as a formatted string.
     * 
     * @param mbid identifier for mainboard.
     * 
     * @return string from database formatted for display.
     */
    private String getTagSerial(String mbid) {
        // The result is the serial if one exists, otherwise the mainboard ID, plus " name" when
        // the name table has an entry. For example, ID "abc" with name "Foo" and no serial gives
        // "abc Foo".
        String aux = new String("");
        String dn = getDOMName(mbid);
        if (dn != null) aux = aux + " " + dn;

        if (prodUtil != null) {
            String serial = prodUtil.getMainboardTagSerial(mbid);
            if (serial == null) {
                return mbid + aux;
            } else if (serial.equals("")) {
                return mbid + aux;
            } else {
                return serial + aux;
            }
        } else {
            return mbid + aux;
        }
    }

    /**
     * Get serial number of DOM.
     *
     * @param domID ID of the DOM whose serial we seek
     *
     * @return formatted serial number assigned to this DOM
     */
    public String getSerial(String domID) {
        return getDOMByDOMID(domID).getSerial();
    }

    /**
     * Boolean test for DOMID serial number in the production database.
     *
     * @param domID board id
     * @return TRUE iff we are using the DB and we found this id there
     */
    public boolean hasDOMTagSerial(String domID) {
        if (prodUtil != null) {

            // Any error while checking the database counts as not found.
            try {
                // does DOMID exist in DB?
                if (!prodUtil.verifyDOMId(domID)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }

            // does the ID have a non-empty serial number?
            String serial = prodUtil.getDOMTagSerial(domID);
            return serial != null && !serial.equals("");

        } else {
            // we aren't talking to the database, so the id is good.
            return true;
        }
    }

    /**
     * Check database for existence of DOM with DOR card, wire pair,
     * and DOM id. 
     *
     * @param domID ID of DOM to check
     *
     * @return value of verification, true if DOM exists
     *
     * @throws SQLException from ProductionUtil
     * @throws DOMProdTestException from ProductionUtil or if prodUtil is
     *         null
     * @throws IOException from ProductionUtil
     */
    public boolean isDOMDatabased(String domID) throws
        SQLException, DOMProdTestException, IOException {
        if (prodUtil != null) {
            return prodUtil.verifyDOMId(domID);
        } else {
            throw new DOMProdTestException("Cannot access database");
        }
    }

    /**
     * Database DOM in production database.
     *
     * @param domID ID of DOM to database
     * @param serial tag and serial number
     *
     * @throws DOMProdTestException from ProductionUtil or if prodUtil is
     *         null
     * @throws SQLException from ProductionUtil
     */
    public void databaseDOM(String domID, String serial) throws
        DOMProdTestException, SQLException {
        if (prodUtil != null) {
            // The database row is written before the local DOM is looked up. If that DOM is not
            // connected, the call throws after the insert.
            prodUtil.addDOM(domID, serial);
            getDOMByDOMID(domID).setSerial(serial);
        } else {
            throw new DOMProdTestException("Cannot access database");
        }
    }

    /**
     * Boolean test for mainboard tag serial number in database.
     *
     * @param mainboardID board id
     * @return TRUE iff we are using the DB and we found this id there
     */
    public boolean hasTagSerial(String mainboardID) {
        if (prodUtil != null) {

            // Any error while checking the database counts as not found.
            try {
                // does mainboardID exist in DB?
                if (!prodUtil.verifyMainboardId(mainboardID)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }

            // does the ID have a non-empty serial number?
            String serial = prodUtil.getMainboardTagSerial(mainboardID);
            return serial != null && !serial.equals("");

        } else {
            // we aren't talking to the database, so the id is good.
            return true;
        }
    }

    /**
     * Get DOMID of DOM with given serial number or tag.
     *
     * @param serialTag serial number of DOM for which we seek the
     *   DOMID
     *
     * @return STRING DOMID of DOM with given serial or tag,
     *   or serial if not found
     */
    public String getDOMID(String serialTag) {

        // search through available DOMs for DOMID
        for (Iterator i = doms.iterator(); i.hasNext(); ) {
            DOM dom = (DOM) i.next();
            // Must match the full formatted serial set in addDOM(), including any name suffix.
            if (serialTag.equals(dom.getSerial())) {
                return dom.getDOMID();
            }
        }

        // can't find associated DOMID - assume argument is a DOMID
        return serialTag;
    }

     /**
     * add a test result to the database
     * @param name     A arbitrary but helpful name to index the test
     * @param passed   Success or failure
     * @param data     value of test (trend variables)
     * @throws DOMProdTestException
     */
    public void addResultToDatabase(String name, boolean passed,  float data)
        throws DOMProdTestException{

        // Tester threads share the one STFRun, so saves are serialized on it. close() sets stfRun
        // to null, and it stays null until test() creates a new one; a save in between fails.
        STFRun run = stfRun;
        if (run == null) {
            throw new DOMProdTestException("STF run has been closed");
        }
        synchronized (run){
            run.save(name, passed, data);
        }

      
    }
    
    /**
     * Get the DOM tag/serial auxilliary configuration information 
     * as a formatted string.
     * 
     * @param domid identifier for dom.
     * 
     * @return string from database formatted for display.
     */
    private String getDOMTagSerial(String domid) {
        // Same layout as getTagSerial(), using the DOM serial. The serial alone, with no name,
        // gives just the serial.
        String aux = new String("");

        String dn = getDOMName(domid);
        if (dn != null) aux = aux + " " + dn;

        if (prodUtil != null) {
            String serial = prodUtil.getDOMTagSerial(domid);

            if (serial == null) {
                return domid + aux;
            } else if (serial.equals("")) {
                return domid + aux;
            } else {
                return serial + aux;
            }
        } else {
            return domid + aux;
        }
    }
    

    /**
     * Add DOM to list of controllable objects.
     *
     * @param dom DOM object to add
     */
    private void addDOM(DOM dom) {

        boolean exists = false;

        // check that we do not already have this DOM
        synchronized (doms) {
            for (Iterator i = doms.iterator(); i.hasNext() && !exists; ) {
                if (dom.getDOMID().equals(((DOM) i.next()).getDOMID())) {
                    exists = true;
                }
            }
            if (!exists) {
                doms.add(dom);

                // set serial to either mainboard or DOM tag/serial
                if (hasDOMTagSerial(dom.getDOMID())) {
                    dom.setSerial(getDOMTagSerial(dom.getDOMID()));
                } else {
                    dom.setSerial(getTagSerial(dom.getDOMID()));
                }
            }
        }
    }

    /**
     * Remove DOM from list of controllable objects.
     */
    private void removeDOM(DOM dom) {
        synchronized (doms) {
            doms.remove(dom);
        }
    }

    /**
     * Get DOM with specified DOMID.
     *
     * @param domID STRING id for associated dor
     *
     * @return DOM associated with given domID, or null if not found
     */
    private DOM getDOMByDOMID(String domID) {
        // Scans a snapshot of the list so that adds and removes from connect threads do not
        // disturb the iteration.
        LinkedList sDoms = new LinkedList(doms);
        Iterator di = sDoms.iterator();
        while (di.hasNext()) {
            DOM aDOM = (DOM) di.next();
            if (aDOM.getDOMID().equals(domID)) {
                return aDOM;
            }
        }
        return null;
    }

    /**
     * Get DOM by DOR card, wire, pair.
     *
     * @param cwp STRING card, wire pair combination for which we seek the
     *              associated DOM
     *
     * @return DOM associated with given card, wire, pair, or null if not
     *         found
     */
    private DOM getDOMByCWD(String cwp) {

        // search through available DOMs for location
        for (Iterator i = doms.iterator(); i.hasNext(); ) {
            DOM dom = (DOM) i.next();
            String wp = dom.getWirePair();
            if (wp.length() == 6) {
                // Only six-character wire pairs can match. The characters at indices 1, 3 and 5
                // form a three-character key in the same shape as the names built in connect(), so
                // "x1y2zB" becomes "12B". Any other length is skipped.
                String wirePair = wp.substring(1, 2) + wp.substring(3, 4) +
                                  wp.substring(5, 6);
                if (wirePair.equals(cwp)) {
                    return dom;
                }
            }
        }
        return null;
    }

    /**
     * Get the STFTest with specified test name.
     *
     * @param name String name of desired STFTest
     *
     * @return STFTest with specified name, or null if not found
     */
    private STFTest getSTFTestByName(String name) {
        for (Iterator i = tests.iterator(); i.hasNext(); ) {
            STFTest stft = (STFTest) i.next();
            if (stft.getModifiedName().equals(name)) {
                return stft;
            }
        }
        return null;
    }

    /**
     * Create STFTest objects in the tests set for xml setup files in
     * filepath and all subdirectories.
     *
     * @param filepath path to xml setup files directory
     *
     * @throws ParserConfigurationException from DocumentBuilder
     */
    private void loadTests(String filepath) throws
        ParserConfigurationException {
        HashSet xmlFiles = findXMLFiles(filepath, "");
        for (Iterator i = xmlFiles.iterator(); i.hasNext(); ) {
            verifyTest((File) i.next());
        }
    }

    /**
     * Verify that xmlFile is a STF test, create an STFTest object and add
     * it to the tests set.
     *
     * @throws ParserConfigurationException from DocumentBuilder
     */
    private void verifyTest(File xmlFile) throws
        ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // External general and parameter entities are turned off, so parsing a setup file never
        // pulls in content referenced from outside it.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        try {
            Document d = db.parse(xmlFile);
            // The parser is namespace aware, but getElementsByTagName matches the qualified name.
            // The setup element must therefore be written with the literal "stf" prefix, and only
            // the first such element is used.
            Element setup =
                (Element) d.getElementsByTagName("stf:setup").item(0);
            if (setup != null) {
                NodeList setupChildren = setup.getElementsByTagName("*");
                // The test name is the tag name of the first element below setup, in document
                // order.
                Element e = (Element) setupChildren.item(0);
                String name = e.getTagName();
                // setName() runs before the add, so the new test is not compared against itself.
                tests.add(new STFTest(name, setName(xmlFile.getName()),
                                      xmlFile.getAbsolutePath()));
                logger.info("Added test " + name);
            }
        } catch (Exception e) {
            logger.error("Cannot load test " + xmlFile + ": " + e);
        }
    }

    /**
     * Takes generic xml file name and makes necessary modifications to ensure
     * a unique test name.
     *
     * @param fileName file name of test xml file
     *
     * @return either unmodified String, or String with numerical suffix
     *  appended if name modification is necessary
     */
    private String setName(String fileName) {
        boolean nameExists = false;
        // The plain file name is kept unless it equals the modified name of a test already
        // loaded.
        for (Iterator i = tests.iterator(); !nameExists && i.hasNext(); ) {
            STFTest stft = (STFTest) i.next();
            if (fileName.equals(stft.getModifiedName())) {
                nameExists = true;
            }
        }
        if (!nameExists) {
            return fileName;
        }
        // On a clash, tries "name(2)", "name(3)" and so on, comparing against modified names,
        // until it finds one no loaded test uses. A second "foo.xml" becomes "foo.xml(2)". The
        // loop ends only by returning.
        int suffix = 2;
        do {
            String modName = fileName + "(" + suffix + ")";
            nameExists = false;
            for (Iterator i = tests.iterator(); !nameExists && i.hasNext(); ) {
                STFTest stft = (STFTest) i.next();
                if (modName.equals(stft.getModifiedName())) {
                    nameExists = true;
                }
            }
            if (!nameExists) {
                return modName;
            } else {
                suffix++;
            }
        } while (true);
    }

    /**
     * Find and return a HashSet of the xml files located at dirs and check
     * subdirectories recursively.
     *
     * @param dirs the directory or file to search
     * @param path the directory path to the location of the file
     *
     * @return HashSet of the xml Files found
     */
    private HashSet findXMLFiles(String dirs, String path) {
        HashSet ret = new HashSet();
        File f = new File(dirs);
        File[] files;
        // A path that is not a directory is treated as a single candidate file.
        if (f.isDirectory()) {
            files = f.listFiles();
        } else {
            files = new File[1];
            files[0] = f;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                for (Iterator ii =
                         (findXMLFiles(files[i].getAbsolutePath(),
                                       path + files[i].getName() + "/")).iterator();
                     ii.hasNext(); ) {
                    ret.add(ii.next());
                }
            } else {
                // Only names ending in lowercase ".xml" are taken. Subdirectories are searched
                // recursively.
                if (files[i].getName().endsWith(".xml")) {
                    ret.add(files[i]);
                }
            }
        }
        return ret;
    }

    /**
     * Make a listener for log file of test results.
     */
    private static class LogListener implements STFDataListener {
        private RunSummary runSummary;
        private boolean logPass;

        /**
         * Constructor for LogListener.
         *
         * @param os OutputStream for writing to file
         * @param logPass value to switch passes or fails on
         */
        public LogListener(OutputStream os, boolean logPass) {
            runSummary = new RunSummary(os);
            this.logPass = logPass;
        }

        /**
         * Write test and results to stream.
         *
         * @param te TestEvent describing the STF's testing result
         */
        public void testPerformed(TestEvent te) {
            // The pass flag is chosen at construction: true records every result, false records
            // only failures.
            if (logPass || !te.getResult()) {
                runSummary.appendResult(te.getDOM(), te.getTest(),
                                        te.getResult());
            }
        }

        /**
         * Close the run summary.
         *
         * @throws Throwable from RunSummary
         */
        protected void finalize() throws Throwable {
            // The summary is closed only if the JVM finalizes this listener, which it does not
            // guarantee.
            runSummary.close();
        }
    }

    /**
     * Add Terminal Server connection as new thread to speed connect process.
     */
    private class TRunnable implements Runnable {
        String ip;
        int port;

        /**
         * Constructor.
         *
         * @param ip of the terminal server
         * @param port of the terminal server
         */
        public TRunnable(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        /**
         * Perform task.
         */
        public void run() {
            try {
                // The DOM is named "ip:port". A failure is logged and leaves out only this port.
                TerminalDOM dom =
                    new TerminalDOM(ip + ":" + port, ip, port);
                addDOM(dom);
            } catch (Exception e) {
                logger.warn("Error adding DOM at " + ip + ":" + port);
            }
        }
    }

    /**
     * Add DOR connection as new thread to speed connect process.
     */
    private class DRunnable implements Runnable {
        String dom;

        /**
         * Constructor.
         *
         * @param dom DOR to connect with
         */
        public DRunnable(String dom) {
            this.dom = dom;
        }

        /**
         * Perform task.
         */
        public void run() {
            try {
                // Only an IOException is logged here. Other failures end this thread without it.
                addDOM(new DorDOM(dom));

            } catch (IOException ioe) {
                logger.error("Failure adding " + dom, ioe);
            }
        }
    }
}
