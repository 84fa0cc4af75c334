/*
 * Runs a station test session from the command line. It connects an STFApp to DOMs by one of three
 * routes, loads test files, and prompts for missing serials. It then fills a TableManager results
 * window and runs the same test list on each DOM. Two STFDataListener callbacks post each test
 * outcome and each DOM's overall "passed all" result. When every DOM has been counted as returned,
 * the panel is optionally saved as a PNG, stf is closed and the JVM exits with status 0. Fatal
 * setup errors go through die(), which exits with status 1.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.domhub.common.DHDriverException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;

import org.apache.log4j.Logger;

public class STFAppCommandLine implements Runnable 
{

  /**
   * Holds the results table and the frame built from it; run() adds DOMs and tests before the
   * frame is shown, and both listeners post results into it.
   */
  private final TableManager tm = new TableManager();

  private String inDir;
  /**
   * Number of copies of each test, used both when adding tests to the table and when building the
   * list each DOM runs.
   */
  private int numIterations;
  /**
   * DOMs whose run has finished or failed to start; only changed through countReturned().
   */
  private int numReturned;
  /**
   * Number of DOM IDs reported by stf, counted in run() before any DOM is started.
   */
  private int size;
  /**
   * Passed to every DOM's test run and shown in the results border title.
   */
  private float temperature;

  /**
   * Route choice in run(): a non-null terminalAddress wins; otherwise a null dhAddr means the doms
   * array is used; otherwise the hub named by dhAddr is used.
   */
  private String dhAddr;
  private STFApp stf;
  private boolean domTest;

  private String terminalAddress;
  private String basePort;
  private String numberOfPorts;

  private String[] doms;
  /**
   * PNG path for the results image; null means no image is written.
   */
  private String screenShot = null;

  private Logger logger;
  
  /**
   * Hub constructor: leaves terminalAddress null so run() connects through the name built from
   * dhAddr.
   */
  public STFAppCommandLine(String inDir, boolean domTest,
			   int numIterations, float temperature,
			   String dhAddr) 
  {
    this.inDir   = inDir;
    this.temperature = temperature;
    this.logger  = Logger.getLogger("icecube.daq.stf.stfapp");

    this.dhAddr = dhAddr;
    this.stf = new STFApp();
    this.domTest = domTest;
    this.terminalAddress = null;
    this.basePort = null;
    this.numberOfPorts = null;
    this.numIterations = numIterations; 
    this.numReturned = 0;
    this.size = 0;

  }

  /**
   * Terminal constructor: the port values stay strings until run() parses them, so a non-numeric
   * value ends the process there through die().
   */
  public STFAppCommandLine(String inDir, boolean domTest,
			   int numIterations, float temperature,
			   String terminalAddress, String basePort, 
			   String numberOfPorts) 
  {

    this.inDir   = inDir;
    this.temperature = temperature;
    this.logger  = Logger.getLogger("icecube.daq.stf.stfapp");

    this.dhAddr = null;
    this.stf = new STFApp();
    this.domTest = domTest;
    this.terminalAddress = terminalAddress;
    this.basePort = basePort;
    this.numberOfPorts = numberOfPorts;
    this.numIterations = numIterations; 
    this.numReturned = 0;
    this.size = 0;
    
  }

  /**
   * Direct constructor: dhAddr and terminalAddress are null, so run() connects to the given doms
   * array.
   */
  public STFAppCommandLine(String inDir, boolean domTest,
			   int numIterations,float temperature,String[] doms) 
  {
    this.inDir = inDir;
    this.temperature = temperature;
    this.logger = Logger.getLogger("icecube.daq.stf.stfapp");
    this.dhAddr = null;
    this.stf = new STFApp();
    this.doms = doms;
    this.domTest = domTest;
    this.terminalAddress = null;
    this.basePort = null;
    this.numberOfPorts = null;
    this.numIterations = numIterations; 
    this.numReturned = 0;
    this.size = 0;

  }

  /**
   * The steps must keep this order: connect, load tests, check serials, fill and show the table,
   * count DOMs, register listeners, then start each DOM. size has to be set before any DOM starts,
   * or countReturned() could compare against a partial count.
   */
  public void run() 
  {
    
      if(terminalAddress != null) {

	try {
	  // Parse failures and connect failures share one catch, and both call die().
	  int bPort = Integer.parseInt(basePort);
	  int nPorts = Integer.parseInt(numberOfPorts);
	  stf.connect(terminalAddress, bPort, nPorts, 0);
	}
	catch(Exception ex) {
	  logger.error(ex);
	  die();
	}

      }
  
      else if(dhAddr == null) {
	
	try {
	  stf.connect(doms);
	}
	catch(DHDriverException driverEx) {
	  logger.error(driverEx);
	  die();
	}
	catch(IOException ioEx) {
	  logger.error(ioEx);
	  die();
	}
	
      }
      
      else {

	try {
	  // The hub is addressed as //host/domhubapp, the same service name AllOff looks up.
	  stf.connect("//"+dhAddr+"/domhubapp");
	}
	catch(Exception ex) {
	  logger.error(ex);
	  die();
	}
	
      }


    // Load the test files
    try {
      stf.loadTestFiles(inDir);
    }
    catch(Exception ex) {
      logger.error(ex);
      die();
    }

    // Sanity check
    if(!stf.getTests().hasNext() || !stf.getDOMIDs().hasNext()) {
      // An empty test list or an empty DOM list ends the run with status 1 before any serial
      // prompt.
      logger.error("Missing DOMs or tests--fatal");
      die();
    }
  
    try {
      // Mainboard serials are always checked, DOM serials only when domTest is set; a failure logs
      // just the exception message.
      doSerialCheck();
      if(domTest) {
	doDOMSerialCheck();
      }
    }
    catch(Exception ex) {
      logger.error(ex.getMessage());
      die();
    }

    // DOMs are added in sorted order, each one by its serial and wire pair rather than by its ID.
    Iterator haveNext = stf.getSortedDOMIDs();
    String current;

    while(haveNext.hasNext()) {
      current = (String) haveNext.next();
      tm.addDom(stf.getSerial(current), stf.getWirePair(current));      
    }		

    // The summary entry comes first; the result listener posts to it under this same "passed all"
    // name.
    tm.addTest("passed all", "passed_all", null);

    Iterator next = stf.getTests();
    String bname;

    while(next.hasNext()) {
      bname = (String) next.next();
      // Each test is added numIterations times, matching the copies placed in allTests below; a
      // failed add is logged and skipped.
      for(int i=0;i<numIterations;i++) {
    	try {
    	  tm.addTest(bname,stf.getRealName(bname),stf.getParameters(bname));
    	}
    	catch(Exception ex) {
    	  logger.error("buildResultsPanel failed: " + ex.getMessage());
    	}
      }
    }

    // Display to output
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    // The border shows the start time in Pacific time and the float temperature; 25.0 appears as
    // "25.0C".
    dateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
    CompoundBorder cb = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("STF Results ["+dateFormat.format(new Date())+" "+temperature+"C]"), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    tm.getResultsPanel().setBorder(cb);
    final JFrame rDialog = tm.getDialog();
    rDialog.setVisible(true);
    
    // Run the tests //
    //////////////////////////////////////////////////////////////  
    // Build list of tests-to-be-run on a per-dom basis
    LinkedList allTests = new LinkedList();
    
    Iterator tests = stf.getTests();
    String bName;
  
    while(tests.hasNext()) {
      bName = (String) tests.next();
      // With tests A and B and numIterations 2, the list is A, A, B, B, and every DOM runs that
      // same list.
      for(int i=0; i<numIterations; i++) allTests.add(bName);
    }
    
    numReturned = 0;

    Iterator ids = stf.getDOMIDs();
    size = 0;

    while (ids.hasNext()) {
      ids.next();
      size ++;
    }

    // Add a DataListener to the STFApp
    stf.addDataListener(new STFDataListener() {
        public void testPerformed(TestEvent evt) {
          // Posts each single test outcome by test name and DOM serial, then repaints the frame.
          tm.postResult(evt.getTest(), evt.getSerial(), new Boolean(evt.getResult()), evt.getTestOutput());
          rDialog.repaint();
        }
      });

    // Add a result listener to the stf
    stf.addResultListener(new STFDataListener() {
        public void testPerformed(TestEvent evt) {
          // Posts the DOM's overall result to the "passed all" entry, then counts that DOM as
          // returned.
          tm.postResult("passed all", evt.getSerial(), new Boolean(evt.getResult()),"");

	  // check to see if we are done testing, if so, close window
	  if (countReturned()) {

	    // The image is written before the frame is hidden and stf is closed; close errors are
	    // ignored because the process exits with status 0 next.
	    doScreenShot(rDialog);
	    rDialog.setVisible(false);
	    try {
	      stf.close();
	    }
	    catch(Exception ex) {}

	    System.exit(0);

	  }
        }
      });

    Iterator domitr = stf.getSortedDOMIDs();
    while(domitr.hasNext()) {      
      try {

	String domid = (String)domitr.next();
	// If reserve or test throws, no result arrives for this DOM.
	stf.reserve(domid);

	// Run the test list on this DOM
	stf.test(domid, allTests.iterator(), domTest, temperature);
	  
      }
      catch(Exception ex) {
        logger.error(ex);
	// count a failed DOM as returned so the run can still finish

	// check to see if we are done testing, if so, close window
	if (countReturned()) {
	  
	  // This is the same shutdown as in the result listener, used when the last DOM counted is one
	  // that failed to start.
	  doScreenShot(rDialog);
	  rDialog.setVisible(false);

	  try {
	    stf.close();
	  }
	  catch(Exception ex2) {}

	  System.exit(0);
	  
	}
      }    
    }

  }

  /**
   * Count one more DOM as returned. The result listener and the run loop both count, so this is
   * synchronized; it is true for the one call that reaches the DOM count.
   */
  private synchronized boolean countReturned() {
    // With 3 DOMs, the third call raises numReturned to 3 and is the only one returning true.
    return ++numReturned == size;
  }

  /**
   * For each DOM whose mainboard is not in the database or has no tag serial, asks for a serial
   * and stores it. A database error propagates and aborts the remaining checks.
   */
  private void doSerialCheck() throws IOException, SQLException, DOMProdTestException {

    Iterator domitr = stf.getDOMIDs();

    while (domitr.hasNext()) {

      String id = (String)domitr.next();

      if (stf.isMainboardDatabased(id) && stf.hasTagSerial(id)) continue;
 
      boolean valid = false;
      while (!valid) {

	String ss = new SerialGrabber ("Set DOM-MB Serial", id+" "+stf.getWirePair(id)).showDialog();
	// Empty input shows the dialog again, so this loop ends only on a non-empty serial or an
	// exception.
	if ((ss==null) || (ss.equals(""))) continue;
	stf.databaseMainboard(id,ss);
	valid = true;
      }
    }
  }

  /**
   * Same loop as doSerialCheck, but for the DOM serial, checked against the DOM record and its tag
   * serial.
   */
  private void doDOMSerialCheck() throws IOException, SQLException, DOMProdTestException {

    Iterator domitr = stf.getDOMIDs();

    while (domitr.hasNext()) {

      String id = (String)domitr.next();

      if (stf.isDOMDatabased(id) && stf.hasDOMTagSerial(id)) continue;
 
      boolean valid = false;
      while (!valid) {

	String ss = new SerialGrabber ("Set DOM Serial", id+" "+stf.getWirePair(id)).showDialog();
	if ((ss==null) || (ss.equals(""))) continue;

	stf.databaseDOM(id,ss);
	valid = true;
      }
    }
  }
 
  /**
   * Logs, closes stf (logging any close failure) and exits with status 1, so code after a die()
   * call never runs.
   */
  private void die() 
  {
    logger.fatal("Unrecoverable error");
    try {
      stf.close();
    }
    catch(Exception ex) {
      logger.error(ex);
    }
    System.exit(1);
  }

  /**
   * Blocking prompt: showDialog waits on this object until OK or a window close calls
   * actionPerformed, which disposes the frame and notifies. It must not be called on the event
   * thread, since that thread has to deliver the click that ends the wait.
   */
  private static class SerialGrabber extends JFrame implements ActionListener {
    private TextGrabber domidPanel, serialPanel;
    private SerialGrabber sg;

    public SerialGrabber(String title, String id) {
      super(title);
      this.getContentPane().setBackground(Color.WHITE);
      sg = this;
      // The ID field is read-only; only the serial field is editable, and its text is what
      // showDialog returns.
      domidPanel = new TextGrabber("DomID",id,false);
      serialPanel = new TextGrabber("Dom Serial","",true);
      addWindowListener(new WindowListener() {
	  public void windowClosing(WindowEvent e) {
	    // Closing the window acts like OK, so whatever was typed is returned.
	    sg.actionPerformed(new ActionEvent(this, 0, "Close "));
	  }
	  public void windowOpened(WindowEvent e) {}
	  public void windowClosed(WindowEvent e) {}
	  public void windowIconified(WindowEvent e) {}
	  public void windowDeiconified(WindowEvent e) {}
	  public void windowActivated(WindowEvent e) {}
	  public void windowDeactivated(WindowEvent e) {}
	});
    }

    public synchronized String showDialog() {
      getContentPane().setLayout(new GridLayout(0, 1, 0, 2));
      JPanel bp = new JPanel();
      bp.setBackground(Color.WHITE);
      bp.setBorder(BorderFactory.createEmptyBorder(10, 100, 10, 100));
      JButton ok = new JButton("OK");
      ok.setBackground(Color.WHITE);
      ok.addActionListener(this);
      ok.setMaximumSize(new Dimension(100, 25));
      ok.setActionCommand("OK");
      bp.add(ok);
      this.getContentPane().add(domidPanel);
      this.getContentPane().add(serialPanel);
      this.getContentPane().add(bp);
      pack();
      setVisible(true);
      try {
	// wait() releases the lock held by this synchronized method so actionPerformed can enter and
	// notify; an interrupt just returns the current text.
	wait();
      }
      catch (InterruptedException ie) {}
      return (serialPanel.getText());
    }

    public synchronized void actionPerformed(ActionEvent act) {
      dispose();
      notifyAll();
    }
  }

  /**
   * Titled panel around one 25-column text field; constructors with a boolean set whether it is
   * editable, and the others leave it editable.
   */
  private static class TextGrabber extends JPanel {
    private JTextField text;

    public TextGrabber(String title, String set) {
      this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
      this.setBackground(Color.WHITE);
      text = new JTextField(set, 25);
      text.setBackground(Color.WHITE);
      this.add(text);
    }

    public TextGrabber(String title, int set) {
      this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
      this.setBackground(Color.WHITE);
      text = new JTextField(""+set, 25);
      text.setBackground(Color.WHITE);
      this.add(text);
    }

    public TextGrabber(String title, int set,boolean e) {
      this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
      this.setBackground(Color.WHITE);
      text = new JTextField(""+set, 25);
      text.setBackground(Color.WHITE);
      text.setEditable(e);
      this.add(text);
    }

    public TextGrabber(String title, String set, boolean e) {
      this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
      this.setBackground(Color.WHITE);
      text = new JTextField(set, 25);
      text.setBackground(Color.WHITE);
      text.setEditable(e);
      this.add(text);
    }

    public String getText() {
      return text.getText();
    }
  }

  /**
   * Closes stf if this object is collected without the process having exited.
   */
  protected void finalize() throws Throwable {
    stf.close();
  }

  /**
   * Set the name of the file to hold the test results screen shot.
   * @param screenShot The name of the PNG file.
   */
  public void setScreenShot(String screenShot) {
    // Must be set before the last DOM returns, because doScreenShot reads it at that moment.
    this.screenShot = screenShot;
  }

  /**
   * Write the test results to an image file if the name of that file
   * was set before the run started.
   * @param frame The frame holding test results.
   */
  private void doScreenShot(final JFrame frame) {
    // Renders the results panel at its current size into an RGB image and writes it as PNG; a
    // write failure is only reported on stderr.
    if (screenShot!=null) {
      Dimension size = tm.getResultsPanel().getSize();
      BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g2d = image.createGraphics();
      tm.getResultsPanel().print(g2d);
      g2d.dispose();
      try {
        ImageIO.write(image, "png", new File(screenShot));
      }
      catch (IOException ioe) {
        System.err.println("unable to write image: '" + screenShot + "': " + ioe);
      }
      g2d = null;
    }
  }
  
}
