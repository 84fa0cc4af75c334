/*
 * Builds a Swing panel that lets a user choose a setup file and a results destination, then run
 * one test through an StfClient, with messages written to a text area. Entering or browsing a
 * setup path fires SetupAction. SetupAction opens the path as a file or else as a URL and parses
 * it through a shared StfClientSupport. On success it stores the path and test name and enables
 * the execute button. Executing sends the setup text to the client, checks the returned ID against
 * the stored test name, runs the test, prints the results to standard output, and then resets the
 * service in a finally block. The nested actions reach the panel's fields through an owner
 * reference.
 */
package icecube.daq.stf.stfclient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Simple Test Framework Client gui.
 */
public class SwingStfClient extends JPanel
{
    private static final String NEWLINE = "\n";
    private static final String EMPTY_STRING = "";
    private static final int FILENAME_TEXT_SIZE = 30;
    /**
     * Both the label and the execute button build their text by appending the current test name to
     * a fixed prefix like this one.
     */
    private static final String TEST_NAME_LEADER = "  Set to execute test:";
    private static final String EXECUTE_LEADER = "Execute ";
    private static final String NO_TEST_TEXT = "No Setup File";
    private static final Color BORDER_COLOR = Color.GRAY;

    /**
     * Carries out setup, run, results and reset calls; the private no-argument constructor sets it
     * to null.
     */
    final StfClient client;

    /**
     * The constructor replaces this initial area with a 5-row, 30-column one.
     */
    JTextArea log = new JTextArea(5, 20);
    /**
     * Both browse buttons share one chooser, so each sets its own approve text and title before
     * opening it.
     */
    JFileChooser fileChooser ;
    JTextField setupText;
    JButton setupButton;
    private SetupAction setupAction = new SetupAction(this);

    JTextField resultsText;
    JButton resultsButton;
    private ResultsAction resultsAction = new ResultsAction(this);
    private JLabel testNameLabel;
    private JButton executeButton;
    private JButton resetButton;

    /**
     * Holds the last path that passed validation; an invalid entry puts this back into the field,
     * and while it is still null that clears the field.
     */
    private String setupFileName;
    /**
     * Holds the test name read from the latest valid setup; execution accepts only a sendSetup
     * result equal to it.
     */
    String currentTest;
    /**
     * Keeps parser state across calls: isValidSetup sets the stream and parses, and updateSetup
     * then reads the test name from that same parsed setup, so the two must run in that order.
     */
    private StfClientSupport support = new StfClientSupport();

    private SwingStfClient()
    {
        this(null);
    }

    /**
     * Create the client panel.
     *
     */
    public SwingStfClient(StfClient stfClient)
    {
        client = stfClient;

        // text area where messages are appended
        log = new JTextArea(5, 30);
        log.setMargin(new Insets(5,5,5,5));
        log.setEditable(false);
        final JScrollPane logScrollPane = new JScrollPane(log);

        // The chooser opens in the process's working directory.
        final String directoryName = System.getProperty("user.dir");
        fileChooser = new JFileChooser(directoryName);

        setupText = new JTextField(FILENAME_TEXT_SIZE);
        setupButton = new JButton("Browse...");
        JPanel setupComponent = new JPanel();
        setupComponent.add(setupText);
        setupComponent.add(setupButton);
        JLabel setupLabel = new JLabel("Setup File", SwingConstants.CENTER);

        final JPanel setupPanel = new JPanel();
        setupPanel.setBorder(BorderFactory.createEtchedBorder());
        setupPanel.setLayout(new BorderLayout());
        setupPanel.add(setupLabel, BorderLayout.PAGE_START);
        setupPanel.add(setupComponent, BorderLayout.CENTER);

        // Validation runs on Enter and also when the field loses focus, so a typed path is checked
        // even if Enter is never pressed.
        setupText.addActionListener(setupAction);
        setupText.addFocusListener(setupAction);
        setupButton.addActionListener(new AbstractAction(){
           public void actionPerformed(ActionEvent event)
           {
               fileChooser.setApproveButtonText("Select");
               fileChooser.setDialogTitle("Select Setup File");
               final int ret = fileChooser.showOpenDialog(setupButton);
               if (ret == JFileChooser.APPROVE_OPTION)
               {
                   String name = fileChooser.getSelectedFile()
                           .getAbsolutePath();
                   setupText.setText(name);
                   // Firing the field's action event makes SetupAction validate the chosen file at
                   // once, as if the user had typed it and pressed Enter.
                   setupText.postActionEvent();
               }
           }
        });

        resultsText = new JTextField(FILENAME_TEXT_SIZE);
        resultsButton = new JButton("Browse...");
        JPanel resultsComponent = new JPanel();
        resultsComponent.add(resultsText);
        resultsComponent.add(resultsButton);
        JLabel resultsLabel = new JLabel("Results  File", SwingConstants.CENTER);

        final JPanel resultsPanel = new JPanel();
        resultsPanel.setBorder(BorderFactory.createEtchedBorder());
        resultsPanel.setLayout(new BorderLayout());
        resultsPanel.add(resultsLabel, BorderLayout.PAGE_START);
        resultsPanel.add(resultsComponent, BorderLayout.CENTER);

        resultsText.addActionListener(resultsAction);
        resultsButton.addActionListener(new AbstractAction(){
           public void actionPerformed(ActionEvent event)
           {
               fileChooser.setApproveButtonText("Set");
               fileChooser.setDialogTitle("Set results destination");
               // A save dialog is used because the results destination does not have to exist yet.
               final int ret =fileChooser.showSaveDialog(resultsButton);
               if (ret== JFileChooser.APPROVE_OPTION)
               {
                   String name = fileChooser.getSelectedFile()
                            .getAbsolutePath();
                   resultsText.setText(name);
                   // This triggers ResultsAction, which only logs the chosen destination.
                   resultsText.postActionEvent();
               }
           }
        });

        // Execute stays disabled and shows no test name until a setup file validates.
        executeButton = new JButton(NO_TEST_TEXT);
        executeButton.setEnabled(false);
        resetButton = new JButton("Reset");
        final JPanel testExecutionSubpanel = new JPanel();
        testExecutionSubpanel.add(executeButton);
        testExecutionSubpanel.add(resetButton);

        testNameLabel = new JLabel(TEST_NAME_LEADER);

        final JPanel executePanel = new JPanel();
        executePanel.setLayout(new BorderLayout());
        executePanel.add(testNameLabel, BorderLayout.WEST);
        executePanel.add(testExecutionSubpanel, BorderLayout.EAST);

        JLabel executeLabel = new JLabel("Test service", SwingConstants.CENTER);
        JPanel testPanel = new JPanel();
        testPanel.setBorder(BorderFactory.createEtchedBorder());
        testPanel.setLayout(new BorderLayout());
        testPanel.add(executeLabel, BorderLayout.PAGE_START);
        testPanel.add(executePanel, BorderLayout.CENTER);

        executeButton.addActionListener(new AbstractAction()
                {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // The setup is sent from the field's current text, not from setupFileName; the
                    // ID check below ties it to the validated test.
                    final String name = setupText.getText();
                    if ((null==name)
                        || (EMPTY_STRING.equals(name)))
                    {
                        throw new StfException("No Set up file has been " +
                                "specified.");
                    }

                    final String testID = client.sendSetup(name);
                    // For example, if validation stored "A" and the client returns "B" for this
                    // file, the run is refused and the message goes to the log.
                    if (!testID.equals(currentTest))
                    {
                        throw new StfException("File does not match" +
                                " expected test!");
                    }
                    client.run(testID);
                    if (null != name)
                    {
                        // Results go only to standard output; they are not written to the results
                        // file or the log.
                        System.out.println(client.getResults(testID));
                    }
                    // The success message is appended only when setup, run and results all
                    // complete without an exception.
                    log.append("Executed " + currentTest + "."+NEWLINE);
                }
                catch (IOException ex)
                {
                    // Failures are reported only in the log, and toString puts the exception class
                    // name before the message.
                    log.append(ex.toString());
                }
                catch (StfException ex)
                {
                    log.append(ex.toString());
                }
                finally
                {
                    // The service is reset after every attempt, whether it succeeded or failed,
                    // and any IOException from the reset is ignored.
                    try
                    {
                        client.resetService();
                    }
                    catch (IOException ex1)
                    {

                    }
                }
            }
                });

        // The setup, results, test and log sections are stacked top to bottom in that order.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.add(setupPanel);
        this.add(resultsPanel);
        this.add(testPanel);
        this.add(logScrollPane);
    }

    /**
     * Validates the setup field and, on success, updates the panel's stored path, test name,
     * labels and execute button.
     */
    private static class SetupAction extends AbstractAction
        implements FocusListener
    {
        private final SwingStfClient owner;
        private SetupAction(SwingStfClient owner)
        {
            this.owner = owner;
        }

        public void actionPerformed(ActionEvent ev)
        {
            updateSetup();
        }

        public void focusGained(FocusEvent event)
        {
            // This does not need to do anything.
        }

        public void focusLost(FocusEvent event)
        {
            updateSetup();
        }

        /**
         * Empty text is ignored, which means clearing the field keeps the previous setup and test
         * name.
         */
        private void updateSetup()
        {
            final String name = owner.setupText.getText();
            if ((null==name) || (EMPTY_STRING.equals(name)))
            {
                // No point in notifying
            }
            else
            {
                if (isValidSetup(name))
                {
                    // save the setup
                    owner.setupFileName = name;
                    // get the test name from the setup just validated
                    try {
                        // A failure here is rethrown as an IllegalStateException out of the event
                        // handler, with only the original message kept.
                        owner.currentTest = owner.support.getTestName();
                    } catch (StfException e) {
                        throw new IllegalStateException(e.getMessage());
                    }
                    owner.testNameLabel.setText(TEST_NAME_LEADER +
                            owner.currentTest);
                    owner.executeButton.setText(EXECUTE_LEADER +
                            owner.currentTest);
                    owner.executeButton.setEnabled(true);
                    owner.log.append("Setup file is " +
                            owner.setupFileName + "." +
                            NEWLINE);
                    owner.log.append("Which contains the " + "\"" +
                            owner.currentTest + "\" test." + NEWLINE);

                }
                else
                {
                    // restore the previous file name
                    owner.log.append("Invalid Setup file specifed.\n");
                    // The field goes back to the last valid path so that it matches the stored
                    // state.
                    owner.setupText.setText(owner.setupFileName);
                    return;
                }
            }
        }

        /**
         * Checks given setup string to see if it specifies a valid setup
         *
         * @param setupName the string to be examined
         *
         * @return true if the string is a valid setup
         */
        private boolean isValidSetup(String setupName)
        {
            // open the given string as either a file or a url
            InputStream inputStream = null;
            // Opening the name as a local file comes first, and it is tried as a URL only when the
            // file is not found. A bare missing name such as "setup.xml" has no protocol, so the
            // URL constructor throws MalformedURLException and the method returns false.
            try
            {
                inputStream = new FileInputStream(setupName);
            }
            catch (FileNotFoundException e1)
            {
                try
                {
                    inputStream = new URL(setupName).openStream();
                }
                catch (MalformedURLException e)
                {
                    return false;
                }
                catch (IOException ex)
                {
                    return false;
                }
            }
            // go through path to setup and see if request setup exists
            owner.support.setInputStream(inputStream);
            // Validation is turned off, so "valid" here just means that a setup document could be
            // obtained from the stream.
            owner.support.setValidate(false);
            boolean valid = (null != owner.support.getSetupDocument());
            try
            {
                // The stream is closed after parsing, and errors from close are ignored because
                // the document has already been read.
                inputStream.close();
            }
            catch (IOException ex)
            {
                // the setup was read already
            }
            return valid;
        }
    }

    /**
     * Only logs the results path from the field; it does not store the path or pass it to the
     * client.
     */
    private static class ResultsAction extends AbstractAction
    {
        private final SwingStfClient owner;
        private ResultsAction(SwingStfClient owner)
        {
            this.owner = owner;
        }

        public void actionPerformed(ActionEvent event)
        {
            owner.log.append("Results destination is " +
                    owner.resultsText.getText() + "." + NEWLINE);
        }

    }
}
