/*
 * Drives a two-area Swing station that tests the DOMs on two cards, each in two back-to-back
 * stages. At startup run() loads three test directories into one shared STFApp, connects to the
 * DOMs named on the command line, prompts for any missing serials, parses each DOM's wire pair
 * into a Testboard, groups boards into display panels by card and powers both cards down. A Start
 * button spawns a thread that powers its card up, runs the firstList tests, runs an external 'se'
 * command per DOM, reconnects, runs the secondList tests and powers down. Listeners registered on
 * the STFApp send progress and pass or fail lines through updateUI, and TestBuffer counts result
 * events per panel to decide when a stage has ended.
 */
package icecube.daq.stf.stfapp_atwd;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.stftest.STFParameter;
import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.stf.autogen.STFParameterLookup;
import icecube.daq.stf.stfapp.STFApp;
import icecube.daq.stf.stfapp.STFDataListener;
import icecube.daq.stf.stfapp.TableManager;
import icecube.daq.stf.stfapp.TestEvent;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Implements Runnable, but main calls run() directly on its own thread, so the startup loading,
 * connecting and serial prompts run there rather than on the event thread.
 */
public class STFAppATWDGUI extends JFrame implements Runnable
{	
	/**
	 * One test engine shared by every thread here: startup, both Start threads, the stop thread
	 * and the parameter dialog thread all call into it.
	 */
	private STFApp stf;
	
	private Logger logger;
	
	private JTextArea failureTextArea;
	private JPanel domPanel;
	private JPanel testPanel;
	private JPanel mainPanel;
	private JPanel upperPanel;
	private JList domList;
	private JList testList;
	/**
	 * Starts as the TableManager's dialog; buildResultsPanel hides the old one before taking the
	 * new one.
	 */
	private JFrame resultsDialog;
	private JScrollPane domScrollPane;
	private JScrollPane testScrollPane;
	private JScrollPane failureTextScrollPane;
    private TableManager tm;
	
	
	
	
	/**
	 * Snapshots of stf.getTests() taken after loading the standard and the 30MHz directories;
	 * chooseTestRun runs firstList in the first stage and secondList in the second.
	 */
	public LinkedList firstList, secondList;	
	
		
	private Button stopButton;
	private Button configButton;
    
	private JButton start1;
	private JProgressBar progressBar1;
	private JTextArea testoutput1;
	private JButton start2;
	private JProgressBar progressBar2;
	private JTextArea testoutput2;
	/**
	 * Every DOM whose wire pair parsed, in connection order; readers copy it inside
	 * synchronized(testboards) and iterate the copy.
	 */
	private syncLinkedList testboards;
	/**
	 * Indexed by panel number: entry 0 is a -1 placeholder and entry n holds the card shown in
	 * area n; getInt returns -1 past the end, which marks an area with no DOMs.
	 */
	syncLinkedList cardused;
	/**
	 * Each test name from the last loaded directory, once per errPercentage; it only sizes the
	 * progress bars and lets testATWD refuse a run when empty.
	 */
	private syncLinkedList tests;
	/**
	 * Passed unchanged to every stf.test call; DOMpreload sets it to 22.
	 */
	private float temperature;
	private boolean isDomTest;
	/**
	 * Lock that serializes updateUI2, since every update arrives on its own thread.
	 */
	private Object UIdummy;
    /**
     * Created at the end of DOMpreload; updateUI2 locks it for the 'e' reset, so it has to exist
     * before any stage ends.
     */
    private TestBuffer testbuffer;
        
    /**
     * DOM lists from the command line for card areas 1 and 2, used once by DOMpreload inside
     * run().
     */
    private String[] c1doms;
    private String[] c2doms;

	public STFAppATWDGUI(String[] c1, String[] c2) 
	{
		super("STF");
        
        this.c1doms = c1;
        this.c2doms = c2;
        
        // Plain object used only as the monitor for updateUI2.
        UIdummy = new Object();

        logger = Logger.getLogger("icecube.daq.stf.stfapp");
        
		this.addWindowListener(new WindowListener() 
		{
			public void windowActivated(WindowEvent e)
			{}
			public void windowClosed(WindowEvent e) 
			{}
			public void windowClosing(WindowEvent e) 
			{
				// Close errors are swallowed so System.exit still runs.
				try {stf.close();} catch (Exception ex) {}
				System.exit(0);
			}
			public void windowDeactivated(WindowEvent e) 
			{}
			public void windowDeiconified(WindowEvent e) 
			{}
			public void windowIconified(WindowEvent e)
			{}
			public void windowOpened(WindowEvent e) 
			{}
		});
	
		stf = new STFApp();
		tm = new TableManager();
		failureTextArea = new JTextArea();
		failureTextArea.setEditable(false);
	
		domPanel = new JPanel(new GridLayout(0, 1, 0, 2));
		testPanel = new JPanel(new GridLayout(0, 1, 0, 2));
		domScrollPane = new JScrollPane(domPanel);
		testScrollPane = new JScrollPane(testPanel);
		failureTextScrollPane = new JScrollPane(failureTextArea);
		resultsDialog = tm.getDialog();
		// Both lists stay null until buildDomPanel and buildTestPanel run; DOMpreload checks them
		// for that.
		domList = testList = null;
	}
	
	public void run() 
	{
		try {
			UIManager.setLookAndFeel(
				UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {logger.error("Failure defining look and feel ", e);}
		// On a preload failure saveMode gives cardused and testboards empty lists, so the builders
		// below show 'No DOMs available' with disabled Start buttons instead of failing on a null
		// list.
		if (!DOMpreload(c1doms, c2doms))
			saveMode();
		buildupperpanel();
		buildmainPanel();
		getContentPane().add(upperPanel, BorderLayout.NORTH);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		// Must follow buildmainPanel, because the messages it queues are written into the areas'
		// text fields.
		panel_info();
		pack();
		setVisible(true);
	}

	private void buildupperpanel() 
	{
		upperPanel = new JPanel();
		upperPanel.setBackground(Color.WHITE);
		stopButton = new Button("Stop all Tests");
		configButton = new Button("Configurate Tests");
		upperPanel.setPreferredSize(new Dimension(900,50));
		// The stop runs on its own named thread so the event thread returns at once from the
		// click.
		stopButton.addActionListener(new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
					{
						(new Thread(new Runnable()
							{
								public void run()
									{
										stopTest();
									}
							},
							" Stop all tests")).start();
					}
			});

		// Stop starts disabled; testAllDOMs enables it only while a stage waits on its test
		// threads.
		stopButton.setEnabled(false);
		configButton.setEnabled(false);


		upperPanel.add(stopButton);
		upperPanel.add(configButton);
	}

	private void buildmainPanel() 
	{
        final int width = 500;
        final int height = 500;
        Dimension mypanel = new Dimension(width,height);
        Dimension mybutton = new Dimension(50,20);
        
    	mainPanel = new JPanel();
		// Twice one area's width, and one area's height plus the upper panel's height, so
		// buildupperpanel has to run first.
		mainPanel.setPreferredSize(new Dimension((width*2),(height+(upperPanel.getPreferredSize().height))));
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBackground(Color.WHITE);

		String myname1;
		// getInt(1) is the card in panel 1, or -1 when allot_testgroups found no board or saveMode
		// left the list empty.
		if (cardused.getInt(1)!= -1) 
			myname1 = "ATWD Test Area 1: "+"( Card "+cardused.getInt(1)+" )";
		else 
			myname1 = "ATWD Test Area 1: "+"( No DOMs available )";
			
		JPanel areaPanel1;
		areaPanel1 = new JPanel();
		areaPanel1.setLayout(new BorderLayout(10,10));
		areaPanel1.setBackground(Color.WHITE);
		areaPanel1.setPreferredSize(mypanel);
		areaPanel1.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createTitledBorder(myname1), 
      	BorderFactory.createEmptyBorder(5,5,5,5)));

		Panel subPanel1;
		subPanel1 = new Panel();
		Panel subsubPanel1;
      	subsubPanel1 = new Panel();
      	Panel subsubPanel2;
      	subsubPanel2 = new Panel();      	
      	
      	subPanel1.setLayout(new GridLayout(2,1));
      	start1 = new JButton("Start1");
      	start1.addActionListener(new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
						{
							// Disables Start1 and switches its bar to indeterminate before the run
							// thread starts; testATWD re-enables the button only after the second
							// stage's last result.
							updateUI(new UIoutput(1, false));
							updateUI(new UIoutput(1, 0, true));
							(new Thread(new Runnable()
								{
									public void run()
										{
											// Reads cardused at click time and runs both stages
											// off the event thread.
											test_card(cardused.getInt(1));
										}
								}, " start automated test run")).start();	
						}
				});
        start1.setBackground(Color.WHITE);
        
        if (cardused.getInt(1) == -1)
              start1.setEnabled(false);
      	
        testoutput1 =new JTextArea();
      	testoutput1.setEditable(false);
      	JScrollPane scrollpane1;
      	scrollpane1 = new JScrollPane(testoutput1); 
      	// Maximum is the boards on card 1 times tests.size(), and each test event adds 1: 3 boards
      	// and 20 tests give 0..60, an empty area gives 0..0.
      	progressBar1 = new JProgressBar(0,testLength(cardused.getInt(1)));
      	progressBar1.setValue(0);
      	progressBar1.setStringPainted(false);
      	progressBar1.setIndeterminate(false);
      	subsubPanel1.add(start1);
      	subsubPanel2.add(progressBar1);
      	subPanel1.add(subsubPanel1);
      	subPanel1.add(subsubPanel2);
      	areaPanel1.add(subPanel1,BorderLayout.NORTH);
      	areaPanel1.add(scrollpane1,BorderLayout.CENTER);
      	
      String myname2;
      // Area 2 repeats area 1 for the card held at panel index 2.
      if (cardused.getInt(2) != -1) 
      	myname2 ="ATWD Test Area 2: "+"( Card "+cardused.getInt(2)+" )";
      else 
      	myname2 ="ATWD Test Area 2: "+"( No DOMs available )";
      
      JPanel areaPanel2;
      areaPanel2 = new JPanel();
      areaPanel2.setLayout(new BorderLayout(10,10));
      areaPanel2.setBackground(Color.WHITE);
      areaPanel2.setPreferredSize(mypanel);
      areaPanel2.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(myname2), 
      BorderFactory.createEmptyBorder(5,5,5,5)));
      
	  Panel subPanel2;
      subPanel2 = new Panel();
      Panel subsubPanel3;
      subsubPanel3 = new Panel();
      Panel subsubPanel4;
      subsubPanel4 = new Panel();      	
      
      subPanel2.setLayout(new GridLayout(2,1));
      start2 = new JButton("Start2");
      start2.addActionListener(new AbstractAction()
      	{
      		public void actionPerformed(ActionEvent e)
      		{
      			updateUI(new UIoutput(2, false));
						updateUI(new UIoutput(2, 0, true));
						(new Thread(new Runnable()
							{
								public void run()
								{
									test_card(cardused.getInt(2));
								}
							},
							" start automated test run")).start();
      		}
      	});
      start2.setBackground(Color.WHITE);
      
      if (cardused.getInt(2) == -1)
      	start2.setEnabled(false);
      
      testoutput2 = new JTextArea();
      testoutput2.setEditable(false);
      JScrollPane scrollpane2;
      scrollpane2 = new JScrollPane(testoutput2);
      progressBar2 = new JProgressBar(0,testLength(cardused.getInt(2)));
      progressBar2.setValue(0);
      progressBar2.setStringPainted(false);
      progressBar2.setIndeterminate(false);
      subsubPanel3.add(start2);
      subsubPanel4.add(progressBar2);
      subPanel2.add(subsubPanel3);
      subPanel2.add(subsubPanel4);
      areaPanel2.add(subPanel2,BorderLayout.NORTH);
      areaPanel2.add(scrollpane2,BorderLayout.CENTER);
      
      // Area 1 goes west and area 2 east, matching panel numbers 1 and 2 in updateUI2.
      mainPanel.add(areaPanel1,BorderLayout.WEST);
      mainPanel.add(areaPanel2,BorderLayout.EAST);
	}


	/**
	 * Shows each DOM id's serial; DOMpreload later maps every shown serial back to an id through
	 * stf.getDOMID.
	 */
	private void buildDomPanel() 
	{		
		Vector v = new Vector();
		Iterator i = stf.getDOMIDs();
		while (i.hasNext())
		{	
			String did = (String) i.next();
			String s = stf.getSerial(did);
			v.add(s);
		}
		// Drops any earlier list so repeated builds don't stack lists in the panel.
		domPanel.removeAll();
		domList = new JList(v);
		domPanel.add(domList);
		domScrollPane.validate();
	}

	private void buildTestPanel() 
	{	
		Vector v = new Vector();
		Iterator i = stf.getTests();
		while (i.hasNext())
			v.add((String) i.next());
		testPanel.removeAll();
		testList = new JList(v);
		testList.addMouseListener(new MouseListener()
			{
				public void mouseClicked(MouseEvent evt)
				{				
					// Middle or right click opens the parameter editor for the test under the
					// pointer.
					if (evt.getButton() == MouseEvent.BUTTON2
						|| evt.getButton() == MouseEvent.BUTTON3)
					{
						int index = testList.locationToIndex(new Point(evt.getX(), evt.getY()));
						// locationToIndex gives the nearest row even for a click below the last
						// entry, so the click must also fall inside that row's bounds.
						Rectangle cell = testList.getCellBounds(index, index);
						if (!cell.contains(new Point(evt.getX(), evt.getY())))
							return;
						// The editor runs on its own thread because ParametersDialog.showDialog
						// blocks in wait(), and the event thread must stay free to deliver the OK
						// press that wakes it.
						final String test = (String) testList.getModel().getElementAt(index);

						(new Thread(new Runnable()
							{
								public void run()
								{
									try {showParametersDialog(test, stf.getParameters(test));}
									catch (Exception e)
									{
										dialogError(
											"Query modification failed: " + e.getMessage());
									}								
								}
							}, "Query Modification")).start();
					}					
				}
				public void mouseEntered(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}
				public void mousePressed(MouseEvent e) {}
				public void mouseReleased(MouseEvent e) {}
			});
		
		testPanel.add(testList);
		testScrollPane.validate();
	}

	private void showParametersDialog(String test, HashMap parameters)
	{		
		// An empty map gives an error and no dialog.
		if (parameters.size() == 0)
		{
			dialogError("No parameters found");
			return;
		}
		
		// Reopens the dialog with the values just entered until all of them verify; Cancel returns
		// null and leaves the test's parameters as they were.
		do
		{
			parameters = (new ParametersDialog(this, test,
				parameters).showDialog());
			if (parameters == null)
				return;
		} while (!verifyParameters(test, parameters));

		// Reached only with a map that passed verifyParameters.
		try {stf.setParameters(test, parameters);}
		catch (Exception e)
		{
			dialogError("Unable to modify test parameters: " + e.getMessage());
		}
	}

	private boolean verifyParameters(String test, HashMap parameters)
	{
		// Checks run against the database definition of the test's real name, not the name shown
		// in the list.
		String realname = stf.getRealName(test);		
		Iterator i = parameters.keySet().iterator();		
		while (i.hasNext())
		{			
			String pname = (String) i.next();
			String value = (String) parameters.get(pname);
			// Stops at the first bad value and reports it; later values aren't checked on that
			// pass.
			if (!verifyParameter(realname, pname, value))
			{
				dialogError("Attempted to assign illegal value " + value +
					" to parameter " + pname);
				return false;
			}
		}		
		return true;		
	}

	private boolean verifyParameter(String test, String parameter, String value)
	{
		STFParameter p;
		// A lookup error and a null definition both accept the value with a warning, so database
		// trouble never blocks an edit.
		try {p = STFParameterLookup.lookup(test, parameter);}
		catch (Exception e)
		{
			logger.warn("Parameter verification failed: Bad database setup "
				+ "--- assuming parameter is OK");
			return true;
		}
		if (p == null)
		{
			logger.warn("Parameter verification failed: Database returned "
				+ "null --- assuming parameter is OK");
			return true;
		}
		switch (p.getType())
		{
			// Types 0 and 4 and any unknown type accept any text.
			case 0:
				return true;
			case 1:
				// Only the exact lowercase strings pass, so 'True' fails.
				return value.equals("true") || value.equals("false");
			case 2:
				try
				{
					// Bounds are optional strings. With min '0' and max '10': '7' passes, '11'
					// fails, and 'x' fails through NumberFormatException; a bound that doesn't
					// parse also fails the value.
					int i = Integer.parseInt(value);
					if (p.getMaxValue() == null)
						if (p.getMinValue() == null)
							return true;
						else return i >= Integer.parseInt(p.getMinValue());
					else if (p.getMinValue() == null)
						return i <= Integer.parseInt(p.getMaxValue());
					else return
						i <= Integer.parseInt(p.getMaxValue())
						&& i >= Integer.parseInt(p.getMinValue());
				} catch (Exception e) {return false;}
			case 3:
			// Types 3 and 7 share the same optional-bounds check on long values.
			case 7:
				try
				{
					long l = Long.parseLong(value);
					if (p.getMaxValue() == null)
						if (p.getMinValue() == null)
							return true;
						else return l >= Long.parseLong(p.getMinValue());
					else if (p.getMinValue() == null)
						return l <= Long.parseLong(p.getMaxValue());
					else return
						l <= Long.parseLong(p.getMaxValue())
						&& l >= Long.parseLong(p.getMinValue());
				} catch (Exception e) {return false;}
			case 4:
				return true;
			case 5:
				try
				{
					long l = Long.parseLong(value);
					// Accepts only 0 through 4294967295, the range of an unsigned 32-bit value,
					// before the optional bounds: '-1' and '4294967296' both fail.
					if (l <= 4294967295l && l >= 0)
					{
						if (p.getMaxValue() == null)
							if (p.getMinValue() == null)
								return true;
							else return l >= Long.parseLong(p.getMinValue());
						else if (p.getMinValue() == null)
							return l <= Long.parseLong(p.getMaxValue());
						else return
							l <= Long.parseLong(p.getMaxValue())
								&& l >= Long.parseLong(p.getMinValue());
					}
					else return false;
				} catch (Exception e) {return false;}
			default:
				return true;
		}
	}

	private void buildResultsPanel(
		Iterator tests, Iterator dids)
	{
		// Refills the table: one entry per DOM with its wire pair, a 'passed all' entry only if
		// there is at least one test, then each test with its real name and parameters.
		tm.clear();
		while (dids.hasNext())
		{
			String did = (String) dids.next();
			tm.addDom(stf.getSerial(did), stf.getWirePair(did));
		}
		if (tests.hasNext())
			tm.addTest("passed all", "passed all", null);
		while (tests.hasNext())
		{
			String test = (String) tests.next();
			try {tm.addTest(test, stf.getRealName(test),
				stf.getParameters(test));}
			catch (Exception e)
			{
				logger.error("buildResultsPanel failed: " + e.getMessage());
				// A test whose setup throws is reported, and the loop goes on with the remaining
				// tests.
				dialogError("Failed Test Initialization -- fatal");
			}
		}
		if (resultsDialog != null)
			resultsDialog.setVisible(false);
		resultsDialog = tm.getDialog();
	}

	
	private void saveMode() 
	{
		// Empty lists make getInt return -1 for both areas and give testLength and panel_info a
		// list to copy.
		cardused = new syncLinkedList(this);
		testboards = new syncLinkedList(this);
		
	}

	private void setInputDir_ATWD(String dir, boolean fake)
	{
		// The wait dialog is non-modal, so loading proceeds while it shows; it is hidden after the
		// test panel is rebuilt from the newly loaded tests.
		JDialog d = showWaitDialog("Loading test files from " + dir);
		try {stf.loadTestFiles(dir);}
		catch (ParserConfigurationException pce)
		{
			logger.error(pce);
			dialogError("Error: Parser configuration is invalid");
		}
		catch (FileNotFoundException fnf)
		{
			logger.error(fnf);
			dialogError("Error: File not found");
		}
		buildTestPanel();
		d.setVisible(false);
	}
	
	private void setInputDir_ATWD()
	{
		// Loads the three directories in turn and snapshots stf.getTests() after the first two;
		// the test list ends up showing what stf reports after the third load, which DOMpreload
		// then selects in full.
		setInputDir_ATWD("./std-atwd-tests", false);
		firstList = new LinkedList();
		Iterator a = stf.getTests();
		while (a.hasNext())
		{
			String temp;
			temp = (String) a.next();
			firstList.add(temp);
		}
		
		setInputDir_ATWD("./std-atwd-tests-30MHz", true);
		secondList = new LinkedList();
		a = stf.getTests();
		while (a.hasNext())
		{
			String temp;
			temp = (String) a.next();
			secondList.add(temp);
		}
		
		setInputDir_ATWD("./std-atwd-tests-all", true);
		LinkedList testList = new LinkedList();
		a = stf.getTests();
		while (a.hasNext())
		{
			String temp = (String) a.next();
			testList.add(temp);
		}
	}
	
	private void clearSession()
	{
		// Clears stf, then rebuilds both lists from what stf reports afterwards.
		JDialog d = showWaitDialog("Clearing Session");
		stf.clear();
		buildTestPanel();
		buildDomPanel();
		d.setVisible(false);
	}

	private void connectToDORCards(String[] cwd1, String[] cwd2)
	{
		JDialog d = showWaitDialog("Opening direct DOR session");
		try
		{
			// Card 1's DOMs connect first; both calls share one try, so an error on card 1 also
			// skips card 2.
			stf.connect(cwd1);
			stf.connect(cwd2);
		}
		catch (DHDriverException dhde)
			{logger.error(dhde); dialogError(
				"Unexpected driver failure occured while opening DOR channels");}
		catch (IOException ioe) {logger.error(ioe); dialogError(ioe.getMessage());}
		d.setVisible(false);
		// If a serial can't be recorded the whole stf session is cleared, and the DOM list built
		// next reflects whatever stf still holds.
		try {doSerialCheck();}
		catch (Exception e) {dialogError(e.getMessage()); stf.clear();}
		buildDomPanel();
	}

	private void doSerialCheck() throws IOException, SQLException, DOMProdTestException
	{
		Iterator i = stf.getDOMIDs();
		while (i.hasNext())
		{
			String domid = (String) i.next();
			
			// Prompts only for DOMs whose mainboard is missing from the database or lacks a tag
			// serial.
			if (!stf.isMainboardDatabased(domid) || !stf.hasTagSerial(domid))
			{
				boolean done = false;
				while (!done)
				{
					// A fresh dialog for each try, since showDialog adds its components every time
					// it is called.
					SerialGrabber sg = new SerialGrabber(this,
						"Set DOM-MB Serial",
						domid + " " + stf.getWirePair(domid));
					String s = sg.showDialog();
					// Closing the prompt also returns the field's text, so an empty field just
					// opens the prompt again.
					if (s != null && !s.equals(""))
					{
						stf.databaseMainboard(domid, s);
						done = true;
					}
				}
			}
		}
	}

	private void doDOMSerialCheck() throws IOException, SQLException, DOMProdTestException
	{
		Iterator i = stf.getDOMIDs();
		while (i.hasNext())
		{
			String domid = (String) i.next();
			
			// Same loop for the DOM record rather than the mainboard, stored through databaseDOM.
			if (!stf.isDOMDatabased(domid) || !stf.hasDOMTagSerial(domid))
			{
				boolean done = false;
				while (!done)
				{
					SerialGrabber sg = new SerialGrabber(this,
						"Set DOM Serial",
						domid + " " + stf.getWirePair(domid));
					String s = sg.showDialog();
					if (s != null && !s.equals(""))
					{
						stf.databaseDOM(domid, s);
						done = true;
					}
				}
			}
		}
	}


	private void integrate_testboards(LinkedList dids)
	{
		testboards = new syncLinkedList(this);
		Iterator i = dids.iterator();
		int index = 0;
		while (i.hasNext())
		{
			String s = (String) i.next();
			String s2 = stf.getWirePair(s);
			// Only wire pairs exactly six characters long become boards; others are skipped and
			// don't use up a number.
			if (s2.length() == 6)
			{
				Testboard test = new Testboard();
				test.number = index++;
				test.dom_id = s;
				test.name = getDatabaseDomName(s);
				// Characters 1 and 3 are read as digits by subtracting 48, the code of '0', so a
				// '2' at position 1 gives card 2; character 5 is kept as the A/B letter.
				test.card = s2.charAt(1) - 48;
				test.pair = s2.charAt(3) - 48;
				test.domAB = s2.charAt(5);
				synchronized(testboards)
				{
					testboards.add(test);
				}
				logger.info("DOM added: " + test.dom_id);
				logger.info("Name: " + test.name);
				logger.info("Card: " + test.card);
				logger.info("Wire: " + test.pair);
				logger.info("DOM A/B: " + test.domAB);
				logger.info("Number " + test.number);
			}
		}
	}

	private String getDatabaseDomName(String domid)
	{
		// The name shown and logged for a board is its serial from stf.
		return stf.getSerial(domid);
	}


	private void panel_info()
	{
		Iterator i;
		synchronized (testboards)
		{
			// The copy is taken under the list lock and iterated outside it.
			i = (new syncLinkedList(this, testboards)).iterator();
		}
      	while (i.hasNext())
      	{
      		Testboard testboard = (Testboard) i.next();
      		updateUI(new UIoutput(testboard.panel, "DOM  " + testboard.name +
				" added, ready for testing"));
      	}
	}

	// each new card opens the next panel; index 0 of cardused is a placeholder
	private void allot_testgroups() 
	{
  		// k holds the previous board's card; starting at -1 makes the first board open panel 1.
  		// Boards on cards 3, 3, 5 give cardused [-1, 3, 5] and panels 1, 1, 2.
  		int k = -1;
  		int panel_number = 0;
  		cardused = new syncLinkedList(this);
		cardused.add(0, new Integer(-1));
  		synchronized (testboards)
  		{
  			Iterator i = testboards.iterator();
  			while (i.hasNext())
  			{
  				final Testboard testboard = (Testboard) i.next();
  				if (k!=testboard.card)
  				{
  					panel_number++;
  					k = testboard.card;
  					// panel_number always equals the list size here, so this add appends.
  					cardused.add(panel_number,new Integer(testboard.card)); 
  				}
        
  				testboard.panel = panel_number;
  			}
  		} 
	}

	final void test_card(int card_pair)
	{
		// true starts the two-stage cycle; chooseTestRun performs the second stage by calling
		// testATWD again with false.
		boolean isFirstRun = true;
		
		// Each board on the card becomes card, pair and letter joined, so card 1, pair 2, DOM A
		// gives '12A'; the codes are split back apart on spaces.
		testATWD(testboardsToDOMString(card_pair,testboards).split(" "),isFirstRun);
	}

	private String domCWDToDOMId(String cwd)
	{
		Iterator i = testboards.iterator();
		while (i.hasNext())
		{
			Testboard tb = (Testboard) i.next();
			// Builds the code exactly as testboardsToDOMString does, so every code produced there
			// maps back to its DOM id here; no match gives null.
			String sCWD = "" + tb.card + tb.pair + tb.domAB;
			if (sCWD.equals(cwd)) return tb.dom_id;
		}
		
		return null;
	}

	private boolean DOMpreload(String[] c1, String[] c2) 
	{		
		// Each loaded test is queued this many times in tests.
		final int errPercentage = 1;
		temperature = 22;
		isDomTest = false;
		// Tests load before the DOM connect so testList exists for the checks below.
		setInputDir_ATWD();		
		connectToDORCards(c1, c2);  
		LinkedList testNames = new LinkedList();
		LinkedList dids = new syncLinkedList(this);
		tests = new syncLinkedList(this);  
        
		if (domList == null) 
		{
			logger.error("Error loading DOMs");
			return false;
		}
		// Selecting 0 through the size covers every row.
		domList.setSelectionInterval(0, domList.getModel().getSize());
		ListModel a = domList.getModel();
		int index = 0;        
		// i and index advance together, so every selected DOM's shown serial is turned back into a
		// DOM id.
		for (int i = 0; i < a.getSize(); i++,index++)
			if (domList.isSelectedIndex(index))
				dids.add(stf.getDOMID((String) a.getElementAt(i)));
		
		if (testList == null)
		{
			dialogError("You must load tests before beginning a test session!");
			return false;
		}
		testList.setSelectionInterval(0, testList.getModel().getSize());
		a = testList.getModel();
		index = 0;
		testNames = new LinkedList();
		for (int i=0;i<a.getSize();i++,index++)
			if (testList.isSelectedIndex(index))
				testNames.add(a.getElementAt(i));
		
        
		for (Iterator i=testNames.iterator(); i.hasNext(); )
		{
			String name = (String) i.next();
			// With errPercentage 1 every test name is added once.
			for (int k=0;k<errPercentage;k++)
			{				 
				tests.add(name);
			}
		}
		
		// testboards must be filled before allot_testgroups groups it into panels.
		integrate_testboards(dids);
		allot_testgroups();
		
		// Both cards start powered off; powerUp in the first stage of a Start brings a card back.
		powerDown(c1);
		powerDown(c2);
		
		testbuffer = new TestBuffer();
		logger.info("----------------------");
		return true;
	}

	private String testboardsToDOMString(int card, syncLinkedList LL)
	{
		Iterator i = LL.iterator();
		String DOMString = null;
		while (i.hasNext())
		{	
			Testboard tb = (Testboard) i.next();
			String sCWD = "" + tb.card + tb.pair + tb.domAB;
			if (tb.card == card)
			{
				// Codes are space separated, and the result stays null when no board is on the
				// card.
				if (DOMString == null)
					DOMString = sCWD;
				else DOMString = DOMString + " " + sCWD;
			}
		}
		System.out.println("testboardsToDOMString: " + DOMString);
		return DOMString;
	}    

	private void append(String s)
	{
		// Locks the shared failure area so appends from several threads don't interleave.
		synchronized (failureTextArea)
		{
			failureTextArea.append(s + "\n");
		}
	}
       
	final void stopTest() 
	{
		stf.stopTest();
		// Stop is disabled again here; the next testAllDOMs turns it back on.
		stopButton.setEnabled(false);
	}
	

	private void dialogError(String s) 
	{
		// Modal, so the calling thread, often a test or listener thread, waits until the user
		// dismisses it.
		JOptionPane.showMessageDialog(this,
			s,
			"STF",
			JOptionPane.ERROR_MESSAGE);
	}

	private JDialog showWaitDialog(String s) 
	{
		// Non-modal, so it returns with the dialog still showing; each caller hides the returned
		// dialog itself.
		JDialog d = new JDialog(this,"STF");
		JTextField txt = new JTextField(s);
		txt.setFont(new Font("Dialog", Font.BOLD, 12));
		// Width is the message's pixel width in bold 12-point Dialog, plus 100 for the border and
		// margins.
		int width = txt.getFontMetrics(txt.getFont()).stringWidth(s);
		((JPanel) d.getContentPane()).setPreferredSize(new Dimension(width+100,80));
		txt.setEditable(false);
		txt.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		txt.setBackground(Color.WHITE);
		d.setLocationRelativeTo(this);
		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Please wait..."), 
			BorderFactory.createEmptyBorder(5,5,5,5)));
		p.setBackground(Color.WHITE);
		p.add(txt);
		d.getContentPane().add(p);
		d.pack();
		d.setVisible(true);
		return d;
	}

	private void selectAllTests()
	{
		// Does nothing before the list exists; otherwise selects every index.
		if (testList == null) return;
		int[] indices = new int[testList.getModel().getSize()];
		for (int i=0;i<testList.getModel().getSize();i++)
			indices[i] = i;
		testList.setSelectedIndices(indices);
	}

	private void selectAllDoms()
	{
		// Does nothing before the list exists; otherwise selects every index.
		if (domList == null) return;
		int[] indices = new int[domList.getModel().getSize()];
		for (int i=0;i<domList.getModel().getSize();i++)
			indices[i] = i;
		domList.setSelectedIndices(indices);
	}
	
	private int testLength(int cardnumber)
	{
		int count = 0;
		Iterator i;
		synchronized (testboards)       
		{
			i = (new syncLinkedList(this, testboards)).iterator();
		}
		// For -1 the result is 0 without reading tests; 2 boards on the card and 15 tests give 30.
		if (cardnumber!=-1)
		{
			while (i.hasNext())
			{
				Testboard testboard = (Testboard) i.next();
				if (cardnumber == testboard.card)
				       count++;
			}
			synchronized (tests)
			{
				count = count * tests.size();
			}				
		}
		else 
			count = 0;
 	return count;
	}

	/**
	 * Every update gets a fresh thread that waits on UIdummy inside updateUI2, so callers,
	 * including listeners and the event thread, don't block on the display.
	 */
	final void updateUI(UIoutput output)
    {
    	(new Thread(new Runnable()
      	{
      		public void run()
        	{
        		updateUI2(output);
        	}
      	}, " output thread")).start();
    }


	private void updateUI2(UIoutput output)
    {
    	
      	synchronized (UIdummy)   
      	{
      		// kind comes from the UIoutput constructor used; panel selects area 1 or 2, and other
      		// panel numbers are only logged.
      		switch (output.kind)		
			{
				case 1:
				switch (output.panel)
				{ 					
					case 1:  
						progressBar1.setIndeterminate(output.indeterminateMode);
						break;
					case 2:  
						progressBar2.setIndeterminate(output.indeterminateMode);
						break;
		
					default:
						logger.error("determinateProgressBar: unknown panel#: "
							+ output.panel);
				}
				break;
				
				case 2:
				switch (output.panel) 
				{
					case 1:
						progressBar1.setValue(progressBar1.getValue()+
							output.increment);
						break;
					case 2:
						progressBar2.setValue(progressBar2.getValue()+
							output.increment);
						break;
					default:
						logger.error("incrementProgressBar: unknown panel#: "
							+ output.panel);
				}
				break;
	
		        // Each line is stamped HH:mm:ss and inserted at offset 0, so the newest line is on
		        // top.
		        case 3:
         		Calendar c = Calendar.getInstance();
         		SimpleDateFormat dateMask = new SimpleDateFormat();
         		dateMask.applyPattern("HH:mm:ss");
         		String curTime = dateMask.format(c.getTime());
		
				switch (output.panel)
				{
					case 1:
						testoutput1.insert(curTime+"  "+output.message +"\n",0);
						break;
		    		case 2:
						testoutput2.insert(curTime+"  "+output.message +"\n",0);
						break;
		    		default:
						logger.error("textField: unknown panel#: " + output.panel);
				}
		
				break;
		
				case 4:		
					switch (output.panel)
					{
				        case 1:   	
							start1.setEnabled(output.enable);
							break;
    	    			case 2:
							start2.setEnabled(output.enable);
							break;
			
						default:
							logger.error("updateButtons: unknown panel#");
					}
					break;
		
				// 'b' zeroes the bar after a second stage; 'e' beeps and removes the panel's
				// TestBuffer entry, so the next addTest for that panel is the entry testCompleted
				// finds.
				case 5:
					switch (output.point)
					{
						case 'b':
							switch (output.panel)  
							{
								case 1:
									progressBar1.setValue(0);
									break;
								case 2:	
									progressBar2.setValue(0);
									break;
								default:
									logger.error("start/end test: unknown panel#");
							}
							break;
						
						case 'e':
							Toolkit.getDefaultToolkit().beep();
							synchronized(testbuffer)
							{
								testbuffer.reset(output.panel);
							}		
							break;
							
						default:
							logger.error("start/end test: unknown point "
								+ output.point);
					}
					break;
		
					default:
						logger.error("updateUI: no valid object: " + output.kind);
	    	}
      }
      
	}

	private Thread testDOM(LinkedList LL, String domid, LinkedList testNames,
		boolean domTest, float temp)
	{
		Thread t = null;
		// Returns the DOM's test thread, or null when stf.test throws.
		try {t = stf.test(domid, testNames.iterator(), domTest, temp);}
		catch (IOException ioe)
		{
			logger.error(ioe);
			dialogError("I/O Error testing " + domid);
			synchronized (LL)
			{
				Iterator i = LL.iterator();
				while (i.hasNext())
				{
					Testboard tb = (Testboard) i.next();
					// On a failure the panel's result count still advances for this DOM; if that
					// was the last expected result, Start is re-enabled and the end is signalled.
					if (tb.dom_id.equals(domid) && testbuffer.testCompleted(tb.panel))
					{
						updateUI(new UIoutput(tb.panel, true));
						updateUI(new UIoutput(tb.panel, 'e'));
					}
				}
			}
		}
		catch (DOMProdTestException dpte)
		{
			logger.error(dpte);
			dialogError(domid + " caused a DOM production test error");
			synchronized (LL)
			{
				Iterator i = LL.iterator();
				while (i.hasNext())
				{
					Testboard tb = (Testboard) i.next();
					if (tb.dom_id.equals(domid) && testbuffer.testCompleted(tb.panel))
					{
						updateUI(new UIoutput(tb.panel, true));
						updateUI(new UIoutput(tb.panel, 'e'));
					}
				}
			}
		}
		catch (SQLException sqle)
		{
			logger.error(sqle);
			dialogError("SQL Error testing " + domid);
			synchronized (LL)
			{
				Iterator i = LL.iterator();
				while (i.hasNext())
				{
					Testboard tb = (Testboard) i.next();
					if (tb.dom_id.equals(domid) && testbuffer.testCompleted(tb.panel))
					{
						updateUI(new UIoutput(tb.panel, true));
						updateUI(new UIoutput(tb.panel, 'e'));
					}
				}
			}
		}
		return t;
	}

	private void testAllDOMs(LinkedList LL, String[] cwds, LinkedList testNames,
		boolean domTest, float temp)
	{
		LinkedList threads = new LinkedList();
		// the tests can be stopped while they run, and only then
		stopButton.setEnabled(true);
		// One entry per code in cwds, all collected before waitAllTests is called, so every DOM on
		// the card is under test at the same time.
		for (int k = 0; k < cwds.length; k++)
			threads.add(testDOM(LL, domCWDToDOMId(cwds[k]), testNames, domTest, temp));
		try {stf.waitAllTests(threads);}
		catch (InterruptedException e) {logger.error("wait for all tests to finish", e);}
		stopButton.setEnabled(false);
	}

	private void testATWD(String[] cwds, boolean firstRun)
	{
		syncLinkedList LL;
		synchronized (testboards)
		{
			// Works on copies of testboards and tests taken under their own locks.
			LL = new syncLinkedList(this, testboards);
		}
		syncLinkedList testNames;
		synchronized (tests)
		{
			testNames = new syncLinkedList(this, tests);
		}
		if (testNames.size() == 0)
		{
			dialogError("No tests available. Restart Program.");
			return;
		}
		if (cwds.length < 1)
		{
			dialogError("No DOMs available. Restart Program.");
			return;
		}
		JDialog d = null;
		// The board matching the first code identifies the card's panel for the opening message,
		// the wait dialog and disabling Start; the wait dialog is hidden near the end of this
		// method.
		synchronized (LL)
		{
			Iterator i = LL.iterator();
			while (i.hasNext())
			{
				Testboard tb = (Testboard) i.next();
				if (domCWDToDOMId(cwds[0]).equals(tb.dom_id))
				{
					if (firstRun)
						updateUI(new UIoutput(tb.panel, "starting tests on card #" + tb.card));
					d = showWaitDialog("Starting tests on card #" + tb.card);
					updateUI(new UIoutput(tb.panel, false));
				}
			}
		}
		// Power-up happens only in the first stage; the second stage reconnects in chooseTestRun
		// instead.
		if (firstRun)
			powerUp(cwds);

		for (int k = 0; k < cwds.length; k++)
		{
			String domid = domCWDToDOMId(cwds[k]);
			// Each DOM is reserved before listeners are set; a failure ends the method only if
			// that DOM's result completes the panel's expected count.
			try {stf.reserve(domid);}
			catch (IOException ioe)
			{
				logger.error(ioe);
				dialogError("Error reserving " + domid + " -- removing from test run");
				boolean ended = false;
				synchronized (LL)
				{
					Iterator i = LL.iterator();
					while (i.hasNext() && !ended)
					{
						Testboard tb = (Testboard) i.next();
						if (tb.dom_id.equals(domid) && testbuffer.testCompleted(tb.panel))
						{
							updateUI(new UIoutput(tb.panel, 'e'));
							ended = true;
						}
					}
				}
				if (ended) return;
			}
		}

		// Registers one expected result per DOM code for the card's panel.
		Iterator i = LL.iterator();
		while (i.hasNext())
		{
			Testboard tb = (Testboard) i.next();
			if (tb.dom_id.equals(domCWDToDOMId(cwds[0])))
				testbuffer.addTest(tb.panel, cwds.length);
		}
		// Listeners are re-added on every stage, and firstTestRun captures which stage they serve.
		stf.initializeTest();
		stf.removeAll();
		stf.addDataListener(new STFDataListener()
		{
			public void testPerformed(TestEvent e)
			{
				Iterator j;
				synchronized (testboards)
				{
					j = (new syncLinkedList(STFAppATWDGUI.this, testboards)).iterator();
				}
				while (j.hasNext())
				{
					Testboard tb = (Testboard) j.next();
					if (tb.dom_id.equals(e.getDOM()))
					{
						// Each test event for a board advances its panel's bar by one through the
						// (int, int) constructor.
						updateUI(new UIoutput(tb.panel, 1));
						if (!(new Boolean(e.getResult())).booleanValue())
						{
							updateUI(new UIoutput(tb.panel,
								"ATWD  " + tb.name + " failed test " + e.getTest()));
							System.out.println("ATWD  " + tb.name + " failed test " + e.getTest());
						}
					}
				}
			}
		});

		final boolean firstTestRun = firstRun;
		// a DOM passes once it has passed both the first and the 30MHz run
		stf.addResultListener(new STFDataListener()
		{
			public void testPerformed(TestEvent e)
			{
				syncLinkedList boards;
				synchronized (testboards)
				{
					boards = new syncLinkedList(STFAppATWDGUI.this, testboards);
				}
				Iterator j = boards.iterator();
				// passedTests counts stages passed: a first-stage pass sets 1, a second-stage pass
				// adds 1, and any failure zeroes it. Pass then pass gives 2 and PASSED; fail then
				// pass gives 1 and FAILED.
				if (!(new Boolean(e.getResult())).booleanValue())
				{
					while (j.hasNext())
					{
						Testboard tb = (Testboard) j.next();
						if (tb.dom_id.equals(e.getDOM()))
							tb.passedTests = 0;
					}
				}
				else
				{
					while (j.hasNext())
					{
						Testboard tb = (Testboard) j.next();
						if (tb.dom_id.equals(e.getDOM()))
						{
							if (firstTestRun)
								tb.passedTests = 1;
							else
								tb.passedTests++;
						}
					}
				}

				j = boards.iterator();
				while (j.hasNext())
				{
					Testboard tb = (Testboard) j.next();
					// Verdicts are printed only after the second stage.
					if (tb.dom_id.equals(e.getDOM()) && !firstTestRun)
					{
						if (tb.passedTests == 2)
						{
							updateUI(new UIoutput(tb.panel,
								"ATWD   " + tb.name + "  " + "PASSED" + "\n"));
							System.out.println("ATWD   " + tb.name + "  " + "PASSED" + "\n");
						}
						else
						{
							updateUI(new UIoutput(tb.panel,
								"ATWD   " + tb.name + "  " + ">>>>>>>>> !! FAILED !! <<<<<<<<< " + "\n"));
							System.out.println("ATWD   " + tb.name + "  "
								+ ">>>>>>>>> !! FAILED !! <<<<<<<<< " + "\n");
						}
					}
				}

				if (e.getError() != null)
					dialogError(e.getError().getMessage());

				// Only the first stage releases the DOM; the second stage ends in powerDown in
				// chooseTestRun.
				if (firstTestRun)
				{
					try {stf.release(e.getDOM());}
					catch (IOException ioe)
					{
						logger.error(ioe);
						dialogError("Unable to release hold on " + e.getDOM());
					}
				}

				j = boards.iterator();
				while (j.hasNext())
				{
					Testboard tb = (Testboard) j.next();
					// testCompleted counts one result per call, so this branch runs on the result
					// that brings the panel to its expected total; only then is the end signalled
					// and, in the second stage, Start re-enabled.
					if (tb.dom_id.equals(e.getDOM()) && testbuffer.testCompleted(tb.panel))
					{
						if (!firstTestRun)
							updateUI(new UIoutput(tb.panel, true));
						updateUI(new UIoutput(tb.panel, 'e'));
						if (firstTestRun)
							updateUI(new UIoutput(tb.panel, "starting tests with 30MHz"));
						else
							updateUI(new UIoutput(tb.panel, ">DOMs powered down<\n"));
					}
				}
			}
		});

		i = LL.iterator();
		while (i.hasNext())
		{
			Testboard tb = (Testboard) i.next();
			// Leaves indeterminate mode before tests start so the increments show on the bar.
			if (domCWDToDOMId(cwds[0]).equals(tb.dom_id))
				updateUI(new UIoutput(tb.panel, 0, false));
		}
		d.setVisible(false);
		// Runs on the Start thread and returns only after both stages finish.
		chooseTestRun(firstRun, cwds, LL);
	}

	private void chooseTestRun(boolean firstRun, String[] cwds, LinkedList LL)
	{
		if (firstRun)
		{
			testAllDOMs(LL, cwds, firstList, isDomTest, temperature);
			try {stf.disconnect(cwds);}
			catch (Exception e) {System.out.println("disconnect exception: " + e);}
			// reload the FPGA on every DOM before the second run
			for (int k = 0; k < cwds.length; k++)
			{
				System.out.println(cwds[k]);
				try
				{
					// Runs through bash so the redirection from t.se works; a failure is printed
					// and the loop moves on to the next DOM.
					system("se " + cwds[k] + " < t.se");
					system("echo FPGA loaded");
				} catch (Exception e) {System.out.println("load FPGA exception: " + e);}
			}
			// Reconnects before the second stage after the earlier disconnect.
			try {stf.connect(cwds);}
			catch (Exception e) {System.out.println("connect exception: " + e);}
			// The recursion is one level deep, since the second call takes the else branch.
			testATWD(cwds, false);
		}
		else
		{
			testAllDOMs(LL, cwds, secondList, isDomTest, temperature);
			powerDown(cwds);
			Iterator i = LL.iterator();
			while (i.hasNext())
			{
				Testboard tb = (Testboard) i.next();
				// 'b' zeroes the panel's bar for the next Start.
				if (domCWDToDOMId(cwds[0]).equals(tb.dom_id))
					updateUI(new UIoutput(tb.panel, 'b'));
			}
		}
	}

	/**
	 * The constructor chosen by argument types fixes kind: (int, int, boolean) 1 sets bar mode,
	 * (int, int) 2 adds to the bar, (int, String) 3 adds a line, (int, boolean) 4 enables Start,
	 * (int, char) 5 marks begin or end. So UIoutput(p, 1) increments while UIoutput(p, 'e') ends.
	 */
	class UIoutput
	{
		private int panel;    
		private int kind;           
		private boolean indeterminateMode;
		private int increment;
		private String message;
		private boolean enable;
		private char point;
	

		/**
		 * inc is accepted but not stored; kind 1 uses only the mode.
		 */
		public UIoutput(int p, int inc, boolean ib) {
	    	kind = 1;
	    	panel = p;
	    	indeterminateMode = ib;
		}
		public UIoutput(int p, int inc) {
	   	 	kind = 2;
	    	panel = p;
	    	increment = inc;
		}
		public UIoutput(int p, String m) {
	    	kind = 3;
	    	panel = p;
	    	message = m;
		}
		public UIoutput(int p, boolean en) {
	    	kind = 4;
	    	panel = p;
	    	enable = en;
		}
		public UIoutput(int p, char c) {
	    	kind = 5;
	    	panel = p;
	    	point = c;
		}
		public UIoutput(UIoutput to) {
	    	panel = to.panel;
	    	kind = to.kind;
	    	indeterminateMode = to.indeterminateMode;
	    	increment = to.increment;
	    	message = to.message;
		}
	}
	/**
	 * Each overridden call locks the list itself. Walking a returned iterator and the copy
	 * constructor's read of another list aren't covered, which is why callers copy inside
	 * synchronized(list) and iterate the copy.
	 */
	static class syncLinkedList extends LinkedList
	{
		private final STFAppATWDGUI gui;
		
		public syncLinkedList(STFAppATWDGUI g) {super(); gui = g;}
		public syncLinkedList(STFAppATWDGUI g, syncLinkedList ll) {super(ll); gui = g;}
		
		public synchronized ListIterator listIterator(int index)
			{return super.listIterator(index);}
		public synchronized Iterator iterator() {return super.iterator();}
		public synchronized int size() {return super.size();}
		public synchronized Object get(int index) {return super.get(index);}
		public synchronized Object remove(int index) {return super.remove(index);}
		public synchronized boolean remove(Object o) {return super.remove(o);}
		public synchronized boolean add(Object o) {return super.add(o);}
		public synchronized void add(int index, Object o) {super.add(index, o);}
		public synchronized void clear() {super.clear();}
		
		/**
		 * Parses the element's text as an int; an index at or past the end gives -1, so getInt(2)
		 * on [-1, 3] returns -1.
		 */
		public synchronized int getInt(int index)
		{
			if (index < size())
				return new Integer(get(index).toString()).intValue();
			else return -1;
		}
	}
	
	private static class syncJTextArea extends JTextArea
	{
		private final STFAppATWDGUI gui;
		
		public syncJTextArea(STFAppATWDGUI g) {super(); gui = g;}
		
		/**
		 * Serializes inserts on this area through its own monitor.
		 */
		public synchronized void insert(String s, int i) {super.insert(s, i);}
		
	}

	/**
	 * Per-panel result counters: addTest sets the expected total, testCompleted counts one result
	 * and reports completion, and reset drops the entry. Every method locks the buffer.
	 */
	private class TestBuffer 
	{
		private LinkedList tbArray;
		
		private class Buffer
		{
			private int size;
			private int panel;
			private int numReturned;
			
			public Buffer(int p, int s) {panel = p; size = s;}
		}
		
		public TestBuffer()
			{tbArray = new LinkedList();}
		
		public synchronized void addTest(int p, int s)
		{
			Buffer ent = new Buffer(p, s);
			tbArray.add(ent);
		}
		
		/**
		 * Counts for the first entry of the panel only and is true only on the call that makes the
		 * count equal the size: with size 3 the calls give false, false, true, then false again.
		 * No entry gives false.
		 */
		public synchronized boolean testCompleted(int forCard)
		{
			for (Iterator i=tbArray.iterator(); i.hasNext(); )
			{
				Buffer ea = (Buffer) i.next();
				if (ea.panel == forCard)
				{
					ea.numReturned++;
					if (ea.size == ea.numReturned)
						return true;
					else return false;
				}
			}			
			return false;
		}
		
		/**
		 * The count so far for the panel's first entry, or -1 when there is none.
		 */
		public synchronized int returnNumber(int forCard)
		{
			for (Iterator i=tbArray.iterator(); i.hasNext(); )
			{
				Buffer ea = (Buffer) i.next();
				if (ea.panel == forCard)
					return ea.numReturned;
			}
			
			return -1;
		}
		
		public synchronized void reset(int card)
		{
			// The dummy keeps temp non-null; found limits the removal to an actual match.
			Buffer temp = new Buffer(-1, 0);
			boolean found = false;
			for (Iterator i=tbArray.iterator(); i.hasNext() && !found; )
			{
				temp = (Buffer) i.next();
				if (temp.panel == card)
					found = true;
			}
			
			if (found)
				tbArray.remove(tbArray.indexOf(temp));
		}
	}
	
	/**
	 * One DOM under test: number is its order among parsed boards, card and pair come from the
	 * wire pair digits, panel from allot_testgroups, and passedTests counts stages passed, 0 to 2.
	 */
	private class Testboard 
	{
		int number;
		String dom_id;
		String name;
		int card;
		int pair;
		char domAB;
		int panel;
		int passedTests;
	}
	
	/**
	 * Blocking prompt: showDialog waits on the dialog's monitor until OK or the window close calls
	 * actionPerformed, which hides it and notifies. It has to be shown off the event thread,
	 * because that thread delivers those calls.
	 */
	private static class SerialGrabber extends JDialog implements ActionListener
	{
		private TextGrabber domidPanel;
		private TextGrabber serialPanel;
		private SerialGrabber sg;
		
		public SerialGrabber(Frame f, String title, String domid)
		{
			super(f, title);
			getContentPane().setBackground(Color.WHITE);
			setLocationRelativeTo(f);
			sg = this;
 		   	domidPanel = new TextGrabber("DomID", domid, false);
 		   	serialPanel = new TextGrabber("Dom Serial", "", true);
			addWindowListener(new WindowListener()
			{
				public void windowActivated(WindowEvent e) 
				{}
				public void windowClosed(WindowEvent e) 
				{}
				public void windowClosing(WindowEvent e) 
					{sg.actionPerformed(new ActionEvent(this,
						0, "Close "));}
				public void windowDeactivated(WindowEvent e) 
				{}
				public void windowDeiconified(WindowEvent e)
				{}
				public void windowIconified(WindowEvent e) 
				{}
				public void windowOpened(WindowEvent e)
				{}
			});
		}

		public synchronized String showDialog() 
 		{
    		getContentPane().setLayout(new GridLayout(0,1,0,2));
    		JPanel buttonPanel = new JPanel();
    		buttonPanel.setBackground(Color.WHITE);
     		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,100,10,100));
     		JButton okButton= new JButton("OK");
 		    okButton.setBackground(Color.WHITE);
 		    okButton.addActionListener(this);
       		okButton.setMaximumSize(new Dimension(100, 25));
       		okButton.setActionCommand("OK");
      		buttonPanel.add(okButton);

      		getContentPane().add(domidPanel);
      		getContentPane().add(serialPanel);
      		getContentPane().add(buttonPanel);

      		this.pack();
      		this.setVisible(true);
      		// wait() releases the monitor so the synchronized actionPerformed can run; an
      		// interrupt also returns the field's current text.
      		try {wait();} catch (InterruptedException e) {}
      		return serialPanel.getText();
   		}

		public synchronized void actionPerformed(ActionEvent e) 
		{
			this.setVisible(false);
			notifyAll();			
		}
		
	}

	private static class ParametersDialog extends JDialog implements ActionListener
	{
		private HashMap parameters;
		private HashMap textGrabbers;
		private ParametersDialog pd;

		public ParametersDialog(Frame f, String testName, HashMap parameters) {
			super(f, testName);
	    	getContentPane().setBackground(Color.WHITE);
	    	setLocationRelativeTo(f);
	    	pd = this;
	    	this.addWindowListener(new WindowListener() {
	    		public void windowActivated(WindowEvent e) {
		    	}
			    public void windowClosed(WindowEvent e)
			      	{}
			    public void windowClosing(WindowEvent e) 
			      	{pd.actionPerformed(new ActionEvent(this,
			      		0, "Close "));}
			    public void windowDeactivated(WindowEvent e) 
			    {}
			    public void windowDeiconified(WindowEvent e)
			    {}
			    public void windowIconified(WindowEvent e) 
			    {}
			    public void windowOpened(WindowEvent e)
			    {}
	    	});
			this.parameters = parameters;
			textGrabbers = new LinkedHashMap();
			Iterator i = parameters.keySet().iterator();
			while (i.hasNext()) {
				String pname = (String) i.next();
			  	String pvalue = (String) parameters.get(pname);
			  	// Values exactly 'true' or 'false' get a check box pair and everything else a text
			  	// field; the LinkedHashMap keeps the order in which the passed map iterates.
			  	if(pvalue.equals("true"))
					textGrabbers.put(pname,new TrueFalseChecker(pname,true));
			  	else if(pvalue.equals("false"))
					textGrabbers.put(pname, new TrueFalseChecker(pname,false));
			  	else
					textGrabbers.put(pname, new TextGrabber(pname, 
			    		(String) parameters.get(pname)));
		   	}
	  	}

	  	public synchronized HashMap showDialog() {
		    JPanel parametersPanel = new JPanel();
			parametersPanel.setBackground(Color.WHITE);
		    // Used as the column count, since GridLayout(0, n) fixes n columns: 25 parameters give
		    // 25/10+1 = 3 columns.
		    int rows = textGrabbers.size()/10+1;
		    parametersPanel.setLayout(new GridLayout(0, rows, 0, 2));
		    Iterator i = textGrabbers.keySet().iterator();
		    while (i.hasNext()) 
		    	parametersPanel.add((JPanel) textGrabbers.get(i.next()));
		    	
		    JPanel buttonPanel = new JPanel();
		    buttonPanel.setBackground(Color.WHITE);
		    buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,100,10,100));
		    JButton okButton = new JButton("OK");
		    okButton.setBackground(Color.WHITE);
		    okButton.addActionListener(this);
		    okButton.setMaximumSize(new Dimension(100, 25));
		    okButton.setActionCommand("OK");
		    buttonPanel.add(okButton);

		    JButton cancelButton = new JButton("Cancel");
		    cancelButton.setBackground(Color.WHITE);
		    cancelButton.addActionListener(this);
		    cancelButton.setMaximumSize(new Dimension(100, 25));
		    cancelButton.setActionCommand("cancel");
		    buttonPanel.add(cancelButton);

		    getContentPane().add(parametersPanel, BorderLayout.NORTH);
		    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		    this.pack();
		    this.setVisible(true);
		    try {wait();} catch (InterruptedException e) {}
		    // The edited map after OK or a window close, or null after Cancel.
		    return parameters;
	  	}
  
	  	public synchronized void actionPerformed(ActionEvent e) 
	    {
	    	// Only 'cancel' discards; OK and the window close both fall through and copy the
	    	// entered values back.
	    	if (e.getActionCommand().equals("cancel")) 
			{
		    	this.setVisible(false);
		    	parameters = null;
		    	notifyAll();
			} 
			else 
			{
		    	// Clears and refills the very map given to the constructor, so the caller's map
		    	// also holds the edited text.
		    	parameters.clear();
		    	Iterator i = textGrabbers.keySet().iterator();
			    while (i.hasNext()) 
				{
					String name = (String) i.next();
					Object object = textGrabbers.get(name);
					if(object instanceof TextGrabber) 
					{
						TextGrabber tg = (TextGrabber) object;
						String value = tg.getText();
		      			parameters.put(name, value);
			        }
			    	else 
					{
						TrueFalseChecker tfc = (TrueFalseChecker)object;
						if(tfc.getData())
			    	  		parameters.put(name,"true");
			    		else
			    	  		parameters.put(name,"false");
			    	}
				}
		    	this.setVisible(false);
		    	notifyAll();
			}
	  	}
	}
	
	/**
	 * Returns the address, base port and port count joined by '|', for example 'host|4000|8', or
	 * null after Cancel.
	 */
	private static class TermConnectDialog extends JDialog implements
		ActionListener
	{
		private TextGrabber address;
		private TextGrabber basePort;
		private TextGrabber numPort;
		private TermConnectDialog td;
		private String out = null;

		public TermConnectDialog(Frame f, String title, 
			String addr, int base, int num)
		{
	    	super(f, title);
	    	getContentPane().setBackground(Color.WHITE);
	    	setLocationRelativeTo(f);
	    	td = this;
			address = new TextGrabber("Terminal Server Address", addr);
			basePort = new TextGrabber("Base Port", base);
			numPort = new TextGrabber("Number of Ports", num);
						
	    	this.addWindowListener(new WindowListener()
			{
		    	public void windowActivated(WindowEvent e)
		      	{}
		    	public void windowClosed(WindowEvent e) 
		      	{}
		    	public void windowClosing(WindowEvent e) 
		      	{td.actionPerformed(new ActionEvent(this,
		      		0, "Close "));}
		    	public void windowDeactivated(WindowEvent e) 
		      	{}
		    	public void windowDeiconified(WindowEvent e) 
		      	{}
		    	public void windowIconified(WindowEvent e) 
		      	{}
		    	public void windowOpened(WindowEvent e)
		      	{}
	    	});
		}
		
		public synchronized String showDialog()
		{
    		getContentPane().setLayout(new GridLayout(0,1,0,2));
    		getContentPane().add(address);
    		getContentPane().add(basePort);
    		getContentPane().add(numPort);
    		
    		JPanel buttonPanel = new JPanel();
    		buttonPanel.setBackground(Color.WHITE);
     		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,100,10,100));
     		JButton okButton= new JButton("OK");
 		    okButton.setBackground(Color.WHITE);
 		    okButton.addActionListener(this);
       		okButton.setMaximumSize(new Dimension(100, 25));
      		buttonPanel.add(okButton);
      		okButton.setSelected(true);
      		JButton cancelButton = new JButton("Cancel");
      		cancelButton.setBackground(Color.WHITE);
      		cancelButton.addActionListener(this);
      		cancelButton.setMaximumSize(new Dimension(100, 25));
      		cancelButton.setActionCommand("cancel");
      		buttonPanel.add(cancelButton);
      		
      		getContentPane().add(buttonPanel);
      		this.pack();
      		this.setVisible(true);
      		try {wait();} catch (InterruptedException e) {}
      		return out;
		}
		
		public synchronized void actionPerformed(ActionEvent e)
		{
	    	if (e.getActionCommand().equals("cancel")) 
			{
		    	this.setVisible(false);
		    	notifyAll();
			}
			else
			{
				// The window close reaches this branch too, so closing returns the joined text
				// rather than null.
				out =	address.getText() + "|" +
						basePort.getText() + "|" +
						numPort.getText();
				this.setVisible(false);
				notifyAll();
			}
		}
	}

	/**
	 * Titled panel around a 25-column text field; int values show as decimal text, and the
	 * three-argument forms can make the field read-only.
	 */
	private static class TextGrabber extends JPanel 
	{
		private JTextField text;
	  
		public TextGrabber(String name, String initialValue) 
		{
	    	setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(name), 
		    	BorderFactory.createEmptyBorder(5,5,5,5)));
		    setBackground(Color.WHITE);
		    text = new JTextField(initialValue, 25);
		    text.setBackground(Color.WHITE);
	    	add(text);
	  	}

	  	public TextGrabber(String name, int initialValue) 
		{
	    	setBorder(BorderFactory.createCompoundBorder(
		    	BorderFactory.createTitledBorder(name), 
		    	BorderFactory.createEmptyBorder(5,5,5,5)));
			setBackground(Color.WHITE);
	    	text = new JTextField(initialValue + "", 25);
	    	text.setBackground(Color.WHITE);
	    	add(text);
	  	}

		public TextGrabber(String name, int initialValue, boolean editable) 
		{
	    	setBorder(BorderFactory.createCompoundBorder(
		    	BorderFactory.createTitledBorder(name), 
		    	BorderFactory.createEmptyBorder(5,5,5,5)));
		    setBackground(Color.WHITE);
		    text = new JTextField(initialValue + "", 25);
		    text.setBackground(Color.WHITE);
		    text.setEditable(editable);
		    add(text);
	  	}

	  	public TextGrabber(String name, 
			String initialValue, 
			boolean editable) 
		{
		    setBorder(BorderFactory.createCompoundBorder(
		    	BorderFactory.createTitledBorder(name), 
		    	BorderFactory.createEmptyBorder(5,5,5,5)));
		    setBackground(Color.WHITE);
		    text = new JTextField(initialValue, 25);
		    text.setBackground(Color.WHITE);
		    text.setEditable(editable);
		    add(text);
	  	}

		public String getText() {return text.getText();}
	}

	/**
	 * Two check boxes kept opposite each other; getData reports the 'true' box.
	 */
	private static class TrueFalseChecker extends JPanel implements 
	  	ActionListener 
	{
	  	private JCheckBox yes;
	  	private JCheckBox no;
	  
	  	public TrueFalseChecker(String name, boolean initial) 
		{
	    	setBorder(BorderFactory.createCompoundBorder(
		      BorderFactory.createTitledBorder(name), 
		      BorderFactory.createEmptyBorder(5,5,5,5)));
		    setBackground(Color.WHITE);
		    yes = new JCheckBox("true", initial);
		    yes.setBackground(Color.WHITE);
	   	 	add(yes);
	    	yes.addActionListener(this);
	    	yes.setActionCommand("yes");
	    
	    	no = new JCheckBox("false",!initial);
	    	no.setBackground(Color.WHITE);
	    	add(no);
	    	no.addActionListener(this);
	    	no.setActionCommand("no");
	  	}

  		public boolean getData() 
		{
	    	if(yes.isSelected())
	    	  	return true;
	    	return false;
		}

	  	/**
	  	 * Sets 'true' from the action command alone, so clicking a box that is already checked
	  	 * leaves it checked.
	  	 */
	  	public void actionPerformed(ActionEvent e) 
		{
	    	boolean select = e.getActionCommand().equals("yes");
	    	yes.setSelected(select);
	    	no.setSelected(!select);
	  	}
	}

	public static void main(String[] args) 
	{
        BasicConfigurator.configure();
        // Needs two arguments, each a comma-separated list of DOMs for one card area; fewer prints
        // usage and returns.
        if (args.length < 2)
        {
            System.err.println("usage: STFAppATWDGUI c1dom,c1dom,... c2dom,c2dom,...");
            System.out.println("args.length: " + args.length + ", :" + args);
            return;
        }

        // run() executes on the main thread, so all startup work finishes before the window
        // appears.
        try {
            (new STFAppATWDGUI(args[0].split(","), args[1].split(","))).run();
        }	catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	private int cardFromDOMs(String[] c)
	    throws NumberFormatException
	{
	    // The card is the first character of the first code, so '12A' gives 1; a non-digit throws
	    // NumberFormatException.
	    return Integer.parseInt(c[0].substring(0,1));
	}
	
	private void powerUp(String[] cwds)
	{
	    if (cwds.length < 1) return;
		logger.info("powerUp: " + cwds[0] + " ...");
		try {
			// Powers all four pairs of the card, '0123', then boots every listed DOM in one
			// iceboot call and connects; any failure is printed and the rest of the sequence is
			// skipped.
			System.out.println("pwr on " + cardFromDOMs(cwds) + " 0123");
            system("pwr on " + cardFromDOMs(cwds) + " 0123");
		    StringBuffer boot = new StringBuffer();
		    // Each code is followed by a space, so '12A' and '12B' give '12A 12B '.
		    for (int k = 0; k < cwds.length; k++)
		    	boot.append(cwds[k] + " ");
		 	System.out.println("iceboot " + boot.toString());
		    system("iceboot " + boot.toString());
		    
        
		    stf.connect(cwds);


		} catch (Exception e) {System.out.println("power up exception: " + e);}
	}
	
	private void powerDown(String[] cwds)
	{
	    if (cwds.length < 1) return;
		logger.info("powerDown: " + cwds[0] + " ...");
		try
		{
			// Disconnects before cutting power; both share one try, so a disconnect failure also
			// skips pwr off.
			stf.disconnect(cwds);
			system("pwr off " + cardFromDOMs(cwds) + " 0123");

		} catch (Exception e) {System.out.println("power down exception: " + e);}
	}
	
	/**
	 * Commands go through bash -c so redirection such as "< t.se" works. Output is read to its end
	 * while the command runs, so a full pipe can't stall it, and then its exit is awaited.
	 */
	private void system(String c)
		throws DHDriverException
	{
		try
		{
			Process p = Runtime.getRuntime().exec(
				new String[] {"/bin/bash", "-c", c});			
			InputStream in = p.getInputStream();
			byte[] bytes = new byte[4096];
			int num;
			while ((num = in.read(bytes)) > 0)
			{
				// Copies only the num bytes just read, so a short read doesn't print leftover
				// bytes from an earlier, fuller read.
				byte[] accBytes = new byte[num];
				for (int k = 0; k < num; k++)
					accBytes[k] = bytes[k];
				System.out.print(new String(accBytes));
			}
			// The read loop ends at end of stream; waitFor then collects the finished process
			// before the next command runs.
			p.waitFor();
		} catch (IOException e) {throw new DHDriverException("system: io", e);}
		  catch (InterruptedException e) {throw new DHDriverException("system: interrupt", e);}				
	}
}
