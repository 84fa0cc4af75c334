/*
 * Builds a grid of STF results in one STFOutputPanel held in a scroll pane. Tests become columns
 * through addTest, and DOMs become rows through addDom. postResult then fills the cell for a test
 * name and a DOM. nameLookup maps each DOM ID to the "ID label" text used for its row. postResult
 * must therefore come after addDom for that DOM, or the panel is handed a null row name. The
 * mutating methods are synchronized, so updates from different threads run one at a time.
 * getDialog wraps the same shared scroll pane in a new frame on each call.
 */
package icecube.daq.stf.stfapp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Manages the display of STF test results.
 *
 */
public class TableManager {

    private STFOutputPanel resultsPanel;
    private JScrollPane    resultsScrollPane = new JScrollPane();

    /**
     * Insertion-ordered map from DOM ID to row label; clear() does not empty it, so labels outlive
     * a cleared panel.
     */
    private LinkedHashMap  nameLookup;

    public TableManager() {

        // Set up scroller properties
        resultsScrollPane.getHorizontalScrollBar().setUnitIncrement(resultsScrollPane.getHorizontalScrollBar().getUnitIncrement() * 10);
        // Both scroll steps are ten times the default unit increment, so each arrow click moves
        // further.
        resultsScrollPane.getVerticalScrollBar().setUnitIncrement(resultsScrollPane.getVerticalScrollBar().getUnitIncrement() * 10);

        // Set up main scroll region
        resultsPanel = new STFOutputPanel("root", resultsScrollPane);
        resultsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("STF Results"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        resultsPanel.setBackground(Color.WHITE);
        resultsScrollPane.setViewportView(resultsPanel);
        nameLookup = new LinkedHashMap();
    }

    public synchronized void clear() {
        resultsPanel.clear();
    }

    public JPanel getResultsPanel() {
        return resultsPanel;
    }

    public synchronized void addTest(String testName, String js, HashMap txtAreaMap) {
        resultsPanel.addXComponent(testName);
        resultsPanel.addParameters(js, txtAreaMap);
    }

    public synchronized void addDom(String domID, String domLabel) {
        resultsPanel.addYComponent(domID + " " + domLabel);
        // Adding the same DOM ID twice replaces its label here, although the panel is still asked
        // to add another row.
        nameLookup.put(domID, domID + " " + domLabel);
    }

    public synchronized void postResult(String test, String dom, boolean passed, String message) {
        // For the "passed all" entry the message is dropped and null is passed instead.
        if ( test.equals("passed all")) {
            resultsPanel.updateTable(test, (String)nameLookup.get(dom), passed, null);
        } else {
            resultsPanel.updateTable(test, (String)nameLookup.get(dom), passed, message);
        }
    }

    public synchronized JFrame getDialog() {
        // The title uses the default locale's date and time formats at the moment the frame is
        // built.
        JFrame tableManagerFrame = new JFrame("STF  "+DateFormat.getDateInstance().format(new Date())+" "+DateFormat.getTimeInstance().format(new Date()));
        JPanel scrollPanel = new JPanel(new GridLayout(0, 1, 0, 2));
        scrollPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Tests"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        scrollPanel.setBackground(Color.WHITE);
        // pack() below sizes the frame from this preferred size of 1000 by 800 pixels.
        resultsScrollPane.setPreferredSize(new Dimension(1000, 800));

        // Layout the components in the table
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        tableManagerFrame.getContentPane().setLayout(gbl);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        // REMAINDER together with the weights lets the single scroll pane fill the whole content
        // pane.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0.9;
        gbl.setConstraints(resultsScrollPane, gbc);
        tableManagerFrame.getContentPane().add(resultsScrollPane);

        tableManagerFrame.pack();

        return tableManagerFrame;
    }

}
