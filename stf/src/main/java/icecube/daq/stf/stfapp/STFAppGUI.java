/*
 * Builds and drives the STF window: run() connects the STFApp to the given DORs (or all local
 * ones), asks for any missing main-board serials, then lays out the DOM list, test list, buttons,
 * temperature field and DOM-test box. Load tests... fills the test list from a chosen directory.
 * Start maps the selected serials back to DOM IDs, optionally asks for DOM serials, then builds a
 * TableManager with a row per DOM and a column per test plus "passed all", registers listeners and
 * starts each DOM. Per-test events fill table cells; a DOM's final result fills its "passed all"
 * cell and releases the DOM. Closing the window closes the STFApp and exits the JVM.
 */
package icecube.daq.stf.stfapp;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * The STF window: connects to DOMs, loads tests from a directory, runs the
 * selected tests on the selected DOMs and shows their results.
 */
public class STFAppGUI extends JFrame implements Runnable {
    private Logger logger = Logger.getLogger("icecube.daq.stf.stfapp");
    private STFApp stf;
    private String[] doms;
    private JList domList = new JList();
    private JList testList = new JList();
    private JTextField temperature = new JTextField("25", 5);
    private JCheckBox domTest = new JCheckBox("DOM test");
    /**
     * One result table, cleared and refilled on each Start, so a new run replaces the previous
     * rows and columns.
     */
    private TableManager tm = new TableManager();

    /**
     * @param doms DOR names (card, wire, DOM) to connect to, or null for
     *             every local DOR
     */
    public STFAppGUI(String[] doms) {
        super("STF");
        this.doms = doms;
        stf = new STFApp();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // A failing close is only logged, so the JVM still exits.
                try {
                    stf.close();
                } catch (Exception ex) {
                    logger.error(ex);
                }
                System.exit(0);
            }
        });
    }

    public void run() {
        // A failed connect or serial prompt is reported, but the window is still built, showing
        // whatever DOMs the STFApp holds.
        try {
            if (doms == null) {
                stf.connect();
            } else {
                stf.connect(doms);
            }
            // Runs before listDOMs at the end of run(), so serials entered here are stored before
            // the DOM list is read.
            askSerials(false);
        } catch (Exception e) {
            logger.error(e);
            error(e.getMessage());
        }

        // GridLayout(1, 0) puts every control in a single row of equal-width cells.
        JPanel buttons = new JPanel(new GridLayout(1, 0));
        buttons.add(button("Load tests...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadTests();
            }
        }));
        buttons.add(button("Start", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startTests();
            }
        }));
        buttons.add(button("Stop", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stf.stopTest();
            }
        }));
        buttons.add(new JLabel("Temperature (C):"));
        buttons.add(temperature);
        buttons.add(domTest);

        // DOM list left, test list right; STFWindowTest reaches the test list as this panel's
        // second component, so the add order matters there.
        JPanel lists = new JPanel(new GridLayout(1, 2));
        lists.add(new JScrollPane(domList));
        lists.add(new JScrollPane(testList));
        getContentPane().add(lists, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        listDOMs();
        pack();
        setVisible(true);
    }

    private static JButton button(String label, ActionListener action) {
        JButton button = new JButton(label);
        button.addActionListener(action);
        return button;
    }

    private void error(String msg) {
        JOptionPane.showMessageDialog(this, msg, "STF error",
                                      JOptionPane.ERROR_MESSAGE);
    }

    /** Ask for the serial of each DOM (or main board) the database lacks. */
    private void askSerials(boolean isDOM) throws Exception {
        for (Iterator i = stf.getDOMIDs(); i.hasNext(); ) {
            String id = (String) i.next();
            // A DOM is skipped only when it is both stored and has a tag serial; isDOM picks the
            // DOM checks, otherwise the main-board checks.
            if (isDOM ? stf.isDOMDatabased(id) && stf.hasDOMTagSerial(id)
                : stf.isMainboardDatabased(id) && stf.hasTagSerial(id)) {
                continue;
            }
            String serial = null;
            // Cancel gives null and an empty entry gives "", so the dialog repeats until a
            // non-empty serial is typed.
            while (serial == null || serial.equals("")) {
                // The message begins with the DOM ID, which STFWindowTest uses to choose which
                // serial to answer.
                serial = JOptionPane.showInputDialog(this,
                    id + " " + stf.getWirePair(id),
                    isDOM ? "Set DOM Serial" : "Set DOM-MB Serial",
                    JOptionPane.QUESTION_MESSAGE);
            }
            if (isDOM) {
                stf.databaseDOM(id, serial);
            } else {
                stf.databaseMainboard(id, serial);
            }
        }
    }

    /**
     * Rebuilds both lists from scratch: DOM entries are serials in getSortedDOMIDs order, tests
     * are in getTests order.
     */
    private void listDOMs() {
        Vector serials = new Vector();
        for (Iterator i = stf.getSortedDOMIDs(); i.hasNext(); ) {
            serials.add(stf.getSerial((String) i.next()));
        }
        domList.setListData(serials);
        Vector tests = new Vector();
        for (Iterator i = stf.getTests(); i.hasNext(); ) {
            tests.add(i.next());
        }
        testList.setListData(tests);
    }

    private void loadTests() {
        JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Only a directory can be chosen; cancelling leaves the lists untouched.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            stf.loadTestFiles(chooser.getSelectedFile().getPath());
        } catch (Exception e) {
            logger.error(e);
            error("Unable to load tests: " + e.getMessage());
        }
        // Refreshed even when loading threw, so the lists show whatever the STFApp holds
        // afterwards.
        listDOMs();
    }

    private void startTests() {
        Object[] serials = domList.getSelectedValues();
        LinkedList tests =
            new LinkedList(Arrays.asList(testList.getSelectedValues()));
        if (serials.length == 0 || tests.isEmpty()) {
            error("Select DOMs and tests first");
            return;
        }
        // the serials change when DOM serials are stored, the DOMIDs don't
        String[] ids = new String[serials.length];
        // Must happen before askSerials(true) below, while the selected strings still match the
        // serials getDOMID knows.
        for (int i = 0; i < serials.length; i++) {
            ids[i] = stf.getDOMID((String) serials[i]);
        }
        float temp;
        try {
            // A non-numeric temperature throws here; its message is shown and nothing starts,
            // before any serial prompt.
            temp = Float.parseFloat(temperature.getText());
            if (domTest.isSelected()) {
                askSerials(true);
                // Rebuilt so the list shows the DOM serials just stored.
                listDOMs();
            }
        } catch (Exception e) {
            error(e.getMessage());
            return;
        }

        // Rows are labelled with each DOM's serial as it is now, after any DOM serials were
        // stored; results are later posted under e.getSerial().
        tm.clear();
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            tm.addDom(stf.getSerial(id), stf.getWirePair(id));
        }
        // "passed all" is the first column and has no parameters; only the result listener fills
        // it.
        tm.addTest("passed all", "passed all", null);
        for (Iterator i = tests.iterator(); i.hasNext(); ) {
            String test = (String) i.next();
            // A test whose name or parameters can't be read is logged and left out of the table,
            // but it is still run, since the unchanged tests list goes to stf.test.
            try {
                tm.addTest(test, stf.getRealName(test),
                           stf.getParameters(test));
            } catch (Exception e) {
                logger.error(e);
            }
        }
        tm.getDialog().setVisible(true);

        stf.initializeTest();
        stf.removeAll();
        // Each per-test event fills the cell for its test and DOM with the result and the test
        // output.
        stf.addDataListener(new STFDataListener() {
            public void testPerformed(TestEvent e) {
                tm.postResult(e.getTest(), e.getSerial(), e.getResult(),
                              e.getTestOutput());
            }
        });
        // Fires with a DOM's overall result; releasing here matches the reserve in the loop below
        // once that DOM's run reports.
        stf.addResultListener(new STFDataListener() {
            public void testPerformed(TestEvent e) {
                tm.postResult("passed all", e.getSerial(), e.getResult(), "");
                try {
                    stf.release(e.getDOM());
                } catch (Exception ex) {
                    logger.error(ex);
                }
            }
        });
        // DOMs are reserved and started in turn; a failure on one is shown and the loop goes on.
        // Each DOM gets a fresh iterator over the same test list.
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            try {
                stf.reserve(id);
                stf.test(id, tests.iterator(), domTest.isSelected(), temp);
            } catch (Exception e) {
                logger.error(e);
                error(id + ": " + e.getMessage());
            }
        }
    }
}
