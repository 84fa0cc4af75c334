/*
 * Shows a pass/fail grid of test results and lets a double-click on a cell swap the enclosing
 * scroll pane's view to a detail panel for that result. updateTable records each result's XML
 * together with the top-left pixel of its cell, then marks the cell 1 or -1 in the inherited data
 * grid. The mouse listener looks up a click in that list and builds a TestPanel. TestPanel parses
 * the XML into a read-only table of inputs and outputs, split by the parameter maps registered
 * through addParameters. OutputPlot adds a line plot for every element whose text is a run of at
 * least ten integers.
 */
package icecube.daq.stf.stfapp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class STFOutputPanel extends ResultsPanel {

    /**
     * Size of one plot's drawing area. The width of 600, minus the 40-pixel label margin, gives
     * the 560 columns each series is resampled to; the height of 150 sets the vertical scale, with
     * the largest value drawn at 145.
     */
    public static Dimension PLOT_DIMENSION = new Dimension(600, 150);
    /**
     * Holds one XMLCoordinate per updateTable call, in call order, and clear replaces it. A cell
     * updated twice has two entries, and the click lookup returns the earlier one.
     */
    private LinkedList coordinates;
    /**
     * Maps a test name to its input-parameter map. Only the first map for a name is kept and later
     * ones are ignored; clear does not empty it.
     */
    private LinkedHashMap inputParametersMap;
    /**
     * Scroll pane whose view TestPanel swaps out and later restores.
     */
    private JScrollPane parentScrollPane;

    public STFOutputPanel(String name, JScrollPane parentScrollPane) {
        super(name);
        this.parentScrollPane = parentScrollPane;
        coordinates = new LinkedList();
        inputParametersMap = new LinkedHashMap();
        addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                // Only double or multiple clicks open a result; single clicks do nothing.
                if (e.getClickCount() > 1) {
                    String xml = getXML(e.getX(), e.getY());
                    if (xml != null) {
                        showOutputDialog(xml);
                    }
                }
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            // Returns the XML of the first registered cell whose 14-by-14 pixel square, measured
            // from its stored top-left corner, contains the click, or null when none does. For a
            // cell at (88, 51), a click at (101, 64) hits and a click at (102, 51) misses.
            private String getXML(int x, int y) {
                String xml = null;
                boolean found = false;

                Iterator iterator = coordinates.iterator();
                while (iterator.hasNext() && !found) {
                    XMLCoordinate coord = (XMLCoordinate) iterator.next();

                    if (x - coord.getX() >= 0 && x - coord.getX() < 14 &&
                        y - coord.getY() >= 0 && y - coord.getY() < 14) {
                        xml = coord.getXML();
                        found = true;
                    }
                }

                return xml;
            }
        });

    }

    /**
     * Drops the click targets so cells from earlier runs no longer open a result; it is
     * synchronized like updateTable and addParameters.
     */
    public synchronized void clear() {
        super.clear();

        coordinates = new LinkedList();
        repaint();
    }

    /**
     * The map's keys are later compared with element tag names in getTable to mark rows as inputs.
     */
    public synchronized void addParameters(String testName, HashMap parameters) {
        if (!inputParametersMap.containsKey(testName)) {
            inputParametersMap.put(testName, parameters);
        }
    }

    public synchronized void updateTable(String xLabel, String yLabel,
                                         boolean result, String xml) {
        // Grows the grid when the inherited counts numX or numY exceed its current size. The old
        // values are copied into the top-left corner, and new cells stay 0, apart from the 1 and
        // -1 written below.
        if (numX > data.length || numY > data[0].length) {
            int[][] newData = new int[numX][numY];
            //set all values to zero
            for (int i = 0; i < newData.length; i++) {
                for (int j = 0; j < newData[0].length; j++) {
                    newData[i][j] = 0;
                }
            }
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[0].length; j++) {
                    newData[i][j] = data[i][j];
                }
            }
            data = newData;
        }
        // The labels are looked up in the inherited xComp and yComp maps to get the column and row
        // index. The click target is registered before the cell value is set.
        registerOutput(((Integer) xComp.get(xLabel)).intValue(),
                    ((Integer) yComp.get(yLabel)).intValue(), xml);
        // A pass stores 1 and a failure stores -1, overwriting any earlier result for the same
        // cell.
        if (result) {
            data[((Integer) xComp.get(xLabel)).intValue()][((Integer) yComp.
                get(yLabel)).intValue()] = 1;
        }
        else {
            data[((Integer) xComp.get(xLabel)).intValue()][((Integer) yComp.
                get(yLabel)).intValue()] = -1;
        }

        repaint();
    }

    /**
     * Computes the cell's top-left pixel with 16-pixel cells, shifted right by the width of the
     * longest y label and down by the width of the longest x label plus 5, both measured in bold
     * 12-point Dialog. For xIndex 2, yIndex 0, a 40-pixel y label and a 30-pixel x label: x =
     * 3*16+40 = 88, y = 16+35 = 51.
     */
    private void registerOutput(int xIndex, int yIndex, String xml) {
        int boxSize = 16;

        FontMetrics metrics = getFontMetrics(new Font("Dialog", Font.BOLD, 12));

        int top_x = (xIndex + 1) * boxSize + metrics.stringWidth(yMaxString);
        int top_y = (yIndex + 1) * boxSize + (metrics.stringWidth(xMaxString) + 5);

        coordinates.add(new XMLCoordinate(top_x, top_y, xml));
    }

    /**
     * Builds a new detail panel on each double-click and makes it the view of the parent scroll
     * pane. fill runs before setView, so the panel is complete when it is shown.
     */
    private void showOutputDialog(String xml) {
        TestPanel panel = new TestPanel(this, parentScrollPane);
        panel.fill(xml);
        panel.setView();
    }

    /**
     * Detail view for one result. It replaces the scroll pane's view, and its button puts the
     * previous view back.
     */
    static class TestPanel extends JPanel {
        JScrollPane target;
        Component originalView;
        private final STFOutputPanel owner;

        public TestPanel(STFOutputPanel owner, JScrollPane target) {
            this.owner = owner;
            this.target = target;
            originalView = target.getViewport().getView();
        }

        public void setView() {
            // Recaptured here so that the button restores whatever was showing at the moment of
            // the swap, not at construction.
            originalView = target.getViewport().getView();
            target.setViewportView(this);
        }

        /**
         * Stacks a button row, the parameter table and, when the XML holds numeric series, the
         * plots, each on its own full-width row with no vertical weight. A final blank panel with
         * weighty 1 takes all spare height, which keeps the content at the top.
         */
        public void fill(String xml) {
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();

            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 0;
            c.gridwidth = GridBagConstraints.REMAINDER;

            // Create a panel that uses gridbag layout
            this.setBackground(Color.white);
            this.setLayout(gridbag);

            JButton button = new JButton("Revert to grid view");
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    target.setViewportView(originalView);
                }
            });
            JPanel buttonPanel = new JPanel();
            buttonPanel.setBorder(BorderFactory.createEtchedBorder());
            buttonPanel.add(button);
            gridbag.setConstraints(buttonPanel, c);
            this.add(buttonPanel);

            c.gridwidth = GridBagConstraints.REMAINDER;
            JTable table = getTable(xml);
            JScrollPane tablePane = new JScrollPane(table);
            // Asks for a viewport as large as the whole table so its rows show without an inner
            // scroll bar.
            table.setPreferredScrollableViewportSize(table.getPreferredSize());
            gridbag.setConstraints(tablePane, c);
            this.add(tablePane);

            JPanel plotPanel = OutputPlot.getPlot(xml);
            if (plotPanel != null) {
                JScrollPane plotPane = new JScrollPane(plotPanel);
                gridbag.setConstraints(plotPane, c);
                this.add(plotPane);
            }

            JPanel nonePanel = new JPanel();
            nonePanel.setBackground(Color.white);
            c.weighty = 1.0;
            gridbag.setConstraints(nonePanel, c);
            this.add(nonePanel);
        }

        /**
         * Splits the descendants of the first parameters element into input and output rows and
         * returns a read-only three-column table. It returns null if parsing or the lookup fails.
         * Inputs come first, then outputs, each group in document order.
         */
        private JTable getTable(String xml) {
            JTable table = null;
            String[] headerStrings = {
                                     "Parameter", "Input/Output", "Value"};
            String[][] dataStrings;
            HashMap parameterMap;
            Element rootEl;
            String paramName;
            String value;
            //use LinkedHashMaps here to keep the iterators in order upon recall
            LinkedHashMap inputs = new LinkedHashMap();
            LinkedHashMap outputs = new LinkedHashMap();
            int i;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db;

            try {
                // keep external entities out of the parsed test output
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(xml)));

                rootEl = (Element) doc.getElementsByTagName("parameters").item(0);
                // The wildcard returns every descendant element, nested ones included, in document
                // order.
                NodeList childNodes = rootEl.getElementsByTagName("*");

                for (i = 0; i < childNodes.getLength(); i++) {
                    Element child = (Element) childNodes.item(i);

                    // Reads the text of the first child node; an empty element has the value "".
                    value = child.hasChildNodes() ?
                        child.getFirstChild().getNodeValue() : "";

                    paramName = child.getTagName();

                    //look up the parameter name in the input parameter map
                    parameterMap = (HashMap) owner.inputParametersMap.get(
                        owner.getTestName(xml));

                    if (parameterMap != null && parameterMap.containsKey(paramName)) {
                        // A repeated tag name overwrites the earlier value but keeps its first
                        // position in the map, so it yields only one row.
                        inputs.put(child.getTagName(), value);
                    }
                    else { //it's an output
                        outputs.put(child.getTagName(), value);
                    }
                }
            } catch (Exception ex) {
                return null;
            }

            // Allocates one row per distinct input name plus one per distinct output name; i runs
            // on across both loops.
            dataStrings = new String[inputs.size() + outputs.size()][];
            i = 0;
            Iterator iterator = inputs.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                dataStrings[i++] = new String[] {
                        key, "input",
                        (String) inputs.get(key)};
            }

            iterator = outputs.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                dataStrings[i++] = new String[] {
                        key, "output",
                        (String) outputs.get(key)};
            }

            NoEditTableModel noEditTableModel = new NoEditTableModel(
                owner, dataStrings, headerStrings);

            table = new JTable(noEditTableModel);
            TableColumn column;
            // Sets preferred widths of 100, 30 and 300 for the name, direction and value columns.
            for (int j = 0; j < 3; j++) {
                column = table.getColumnModel().getColumn(j);
                if (j == 0) {
                    column.setPreferredWidth(100);
                }
                else if (j == 1) {
                    column.setPreferredWidth(30);
                }
                else if (j == 2) {
                    column.setPreferredWidth(300);
                }
            }
            return table;
        }
    }

    /**
     * Takes the tag name of the first element inside the first stf:result element as the test
     * name. It returns null when parsing fails or that element is absent. The tag name is matched
     * as written, prefix included.
     */
    private String getTestName(String xml) {
        String testName;
        Element rootEl, child;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db;

        try {
            // keep external entities out of the parsed test output
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));

            rootEl = (Element) doc.getElementsByTagName("stf:result").item(0);
            child = (Element) rootEl.getElementsByTagName("*").item(0);

            testName = child.getTagName();
            return testName;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Draws one numeric series as a line plot made of vertical segments, with a light grid and
     * axis labels in the series' original units.
     */
    private static class OutputPlot
        extends JPanel {

        /**
         * Reserves 15 pixels below the plot for x labels and 40 pixels to its left for y labels.
         */
        public static final int xLabelReservedSpace = 15;
        public static final int yLabelReservedSpace = 40;

        /**
         * Samples already resampled to the plot width and scaled to pixel heights.
         */
        private int[] data;
        /**
         * Original maximum divided by 145, that is, data units per pixel row.
         */
        private double normConstant;
        /**
         * Original sample count, used to label the x axis with original indices.
         */
        private int origWidth;

        public OutputPlot(int[] data, double normConstant, int origWidth) {
            this.data = data;
            this.normConstant = normConstant;
            this.origWidth = origWidth;

            setBackground(Color.WHITE);
            // The width is one pixel per sample plus the 40-pixel label margin; the height adds
            // the x-label strip.
            setPreferredSize(new Dimension(data.length + 40,
                                           PLOT_DIMENSION.height +
                                           xLabelReservedSpace));
        }

        /**
         * Each column x = 40 + i gets a vertical line from the previous sample's height to this
         * sample's height, with y = 149 - value so that larger values sit higher. The first sample
         * has no predecessor, so it gets a single-pixel mark.
         */
        public synchronized void paintComponent(Graphics g) {
            drawGrid(g);
            g.setColor(Color.BLACK);
            for (int i = 0; i < data.length; i++) {
                if (i > 0) {
                    g.drawLine(i + yLabelReservedSpace,
                               PLOT_DIMENSION.height - 1 - data[i - 1],
                               i + yLabelReservedSpace,
                               PLOT_DIMENSION.height - 1 - data[i]);
                }
                else {
                    g.drawRect(i + yLabelReservedSpace,
                               PLOT_DIMENSION.height - 1 - data[i], 1, 0);
                }
            }
        }

        /**
         * Returns one titled plot per numeric series, stacked in a single column with 2-pixel
         * gaps. It returns null when there are none, so fill adds no plot pane. Each series is
         * resampled to 560 columns.
         */
        public static JPanel getPlot(String xml) {
            WrappedInt[] w = getPlotData(xml);
            boolean hasItems = false;

            JPanel outerPanel = new JPanel(new GridLayout(0, 1, 0, 2));

            for (int j = 0; j < w.length; j++) {
                int[] plotData = w[j].getIntArray();
                if (plotData != null) {
                    outerPanel.add(createPlot(
                        plotData,
                        PLOT_DIMENSION.width - yLabelReservedSpace,
                        w[j].getString()));
                    hasItems = true;
                }
            }

            if (hasItems) {
                return outerPanel;
            }
            else {
                return null;
            }
        }

        private void drawGrid(Graphics g) {
            Font font = new Font("Dialog", Font.BOLD, 12);
            g.setFont(font);
            FontMetrics metrics = getFontMetrics(g.getFont());
            int fontHeight = metrics.getHeight();

            double xStep = (double) origWidth / 5;
            double yStep = normConstant * PLOT_DIMENSION.height / 5;
            double yTransform = yStep / normConstant;

            g.setColor(Color.LIGHT_GRAY);
            for (int i = 0; i < 5; i++) {
                g.drawLine(yLabelReservedSpace,
                           PLOT_DIMENSION.height - 1 - (int) (yTransform * i),
                           yLabelReservedSpace + data.length,
                           PLOT_DIMENSION.height - 1 - (int) (yTransform * i));
                // Adding half the font height centers the label vertically on its line.
                g.drawString("" + (int) (i * yStep), 0,
                             PLOT_DIMENSION.height - 1 + fontHeight / 2 -
                             (int) (yTransform * i));
            }
            for (int i = 0; i < 5; i++) {
                // Converts an original sample index to a resampled column, for example 560 * 168 /
                // 840 = 112.
                int dataCoordinate = data.length * (int) (i * xStep) /
                    origWidth;
                g.drawLine(yLabelReservedSpace + dataCoordinate,
                           PLOT_DIMENSION.height - 1,
                           yLabelReservedSpace + dataCoordinate, 0);

                int stringWidth = metrics.stringWidth("" + (int) (i * xStep));

                // The label is centered horizontally under its line and placed 15 pixels below the
                // baseline.
                g.drawString("" + (int) (i * xStep),
                             yLabelReservedSpace - stringWidth / 2 +
                             dataCoordinate,
                             PLOT_DIMENSION.height - 1 + xLabelReservedSpace);
            }
            g.drawLine(yLabelReservedSpace + data.length - 1,
                       PLOT_DIMENSION.height - 1,
                       yLabelReservedSpace + data.length - 1, 0);
            g.drawLine(yLabelReservedSpace, 0,
                       yLabelReservedSpace + data.length - 1, 0);
        }

        /**
         * Collects every element, at any depth, whose first child's text is a run of at least ten
         * integers separated by spaces, newlines or carriage returns. It returns them as
         * name-and-values pairs in document order, or null if the document itself does not parse.
         */
        private static WrappedInt[] getPlotData(String xml) {
            int[] plotData;
            LinkedList aggregator = new LinkedList();
            String values = null;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db;

            try {
                // keep external entities out of the parsed test output
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(xml)));

                NodeList childNodes = doc.getElementsByTagName("*");

                for (int i = 0; i < childNodes.getLength(); i++) {
                    Element child = (Element) childNodes.item(i);
                    NodeList children = child.getChildNodes();

                    try {
                        values = children.item(0).getNodeValue();
                        StringTokenizer tokenizer = new StringTokenizer(values,
                            " \n\r");

                        // Probes the first ten tokens: fewer than ten tokens, or a non-integer
                        // among them, throws and skips the element, so the text 1 2 3 is skipped.
                        for (int k = 0; k < 10; k++) {
                            Integer.parseInt(tokenizer.nextToken());
                        }

                        String name = child.getTagName();
                        LinkedList dataList = new LinkedList();
                        tokenizer = new StringTokenizer(values,
                            " \n\r");
                        // All tokens are kept. A non-integer after the first ten also throws and
                        // skips the whole element.
                        while (tokenizer.hasMoreTokens()) {
                            dataList.add(new Integer(tokenizer.nextToken()));
                        }
                        plotData = new int[dataList.size()];
                        int k = 0;
                        Iterator iterator = dataList.iterator();
                        while (iterator.hasNext()) {
                            plotData[k] = ((Integer) iterator.next()).intValue();
                            k++;
                        }
                        aggregator.add(new WrappedInt(plotData, name));
                    }
                    catch (Exception ex) {
                        // not a numeric series, skip this element
                    }
                }
            } catch (Exception ex) {
                return null;
            }

            Object[] uw = aggregator.toArray();
            WrappedInt[] w = new WrappedInt[uw.length];
            for (int i = 0; i < uw.length; i++) {
                w[i] = (WrappedInt) uw[i];
            }

            return w;
        }

        /**
         * Pairs one series' values with its element's tag name, which becomes the plot title.
         */
        private static class WrappedInt {
            private int[] values;
            private String name;

            public WrappedInt(int[] values, String name) {
                this.values = values;
                this.name = name;
            }

            public int[] getIntArray() {
                return values;
            }

            public String getString() {
                return name;
            }
        }

        /**
         * Derives the scale and the original length from the raw values before resampling, then
         * wraps the plot in a panel titled with the series name.
         */
        private static JPanel createPlot(int[] data, int maxWidth, String name) {

            double normConstant = getNormConstant(data);
            int origWidth = data.length;

            int[] plotData = normalizeData(data, maxWidth);

            JPanel panel = new JPanel();
            panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
                createTitledBorder(name), BorderFactory.createEmptyBorder(5, 5,
                5, 5)));

            panel.setBackground(Color.WHITE);
            panel.add(new OutputPlot(plotData, normConstant, origWidth));

            return panel;
        }

        /**
         * Gives data units per pixel row, the largest value divided by 145, so a maximum of 2900
         * gives 20.
         */
        private static double getNormConstant(int[] values) {
            int max = -1;
            for (int i = 0; i < values.length; i++) {
                if (values[i] > max) {
                    max = values[i];
                }
            }
            return (double) max / (PLOT_DIMENSION.height - 5);
        }

        /**
         * Resamples the series to exactly maxWidth points by evenly dropping or repeating samples,
         * then scales it so that its maximum becomes 145. The resized array is new, but when the
         * length already equals maxWidth, the input array itself is scaled in place.
         */
        private static int[] normalizeData(int[] data, int maxWidth) {
            //deal with the width issues...
            if (data.length > maxWidth) { //need to cut pixels out
                int[] newData = new int[maxWidth];
                int skips = data.length - maxWidth;
                // Accumulator for dropping: each kept sample adds skips/maxWidth, and a sample is
                // dropped whenever the accumulator reaches 1. For 840 samples into 560, the rate
                // is 0.5 and the pattern is keep, drop, keep, keep, drop, so two of every three
                // remain.
                double skipInterval = (double) skips / (double) maxWidth;
                int newIndex = 0;
                double decimalIndex = skipInterval;

                for (int i = 0; i < data.length; i++) {
                    if (decimalIndex >= 1.0) {
                        decimalIndex--;
                    }
                    else {
                        newData[newIndex++] = data[i];
                        decimalIndex += skipInterval;
                    }
                }
                data = newData;
            }
            else if (data.length < maxWidth) { //need to add pixels in
                int[] newData = new int[maxWidth];
                // Accumulator for repeating: when it reaches 1, the current sample is written
                // again and i-- revisits it. For 280 samples into 560, the rate is 1.0, so every
                // sample is written twice.
                double addsPerPixel = (double) (maxWidth - data.length) /
                    (double) data.length;
                int newIndex = 0;
                double decimalIndex = addsPerPixel;
                for (int i = 0; i < data.length; i++) {
                    if (decimalIndex >= 1.0) {
                        decimalIndex--;
                        newData[newIndex++] = data[i];
                        i--;
                    }
                    else {
                        newData[newIndex++] = data[i];
                        decimalIndex += addsPerPixel;
                    }
                }
                data = newData;
            }
            //now deal with the height..
            int maxValue = -1;
            for (int i = 0; i < data.length; i++) {
                if (data[i] > maxValue) {
                    maxValue = data[i];
                }
            }

            //normalize data
            double conversion = (double) maxValue / (PLOT_DIMENSION.height - 5);
            for (int i = 0; i < data.length; i++) {
                data[i] = (int) (data[i] / conversion);
            }

            return data;
        }

    }

    /**
     * Top-left pixel of a grid cell and the result XML shown when that cell is double-clicked.
     */
    private static class XMLCoordinate {
        private int x;
        private int y;
        private String xml;

        public XMLCoordinate(int x, int y, String xml) {
            this.x = x;
            this.y = y;
            this.xml = xml;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public String getXML() {
            return xml;
        }
    }

    /**
     * Table model whose cells all refuse editing.
     */
    private static class NoEditTableModel
        extends DefaultTableModel {

        public NoEditTableModel(STFOutputPanel owner, Object[][] dataStrings,
                                Object[] headerStrings) {
            super(dataStrings, headerStrings);
        }

        public boolean isCellEditable(int i, int j) {
            return false;
        }
    }

}
