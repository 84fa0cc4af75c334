package icecube.daq.stf.stfapp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPanel;

/**
 *  Customized Component to display STF test results.  Extends JPanel.
 *
 *
 */

public class ResultsPanel
  extends JPanel
{

  public static final int SQUARE_SIZE = 14;  // size of the squares used to represent test results
  public static final int ROW_SPACING = 2;   // spacing between rows for easier viewing
  public static final int EDGE_BUFFER = 2;   // space between the right and bottom of the component and the edge of the square
  public static final Font DEFAULT_FONT = new Font("Dialog", Font.BOLD, 12); // output text font

  protected Hashtable xComp; // hashtable of name (String)->component number (int) mappings for all items on the X axis
  protected Hashtable yComp; // hashtable of name (String)->component number (int) for all items on the Y axis
  protected int[][] data;    // data from which the table will be generated
  protected int numX;        // the number of components on the X axis (y values are contained in data)
  protected int numY;        // the number of components on the Y axis (x values are contained in data)
  protected String name;       // the name of this ResultsPanel
  protected String yMaxString; // the longest string in the yHash
  protected String xMaxString; // the longest string in the xHash
  
  /**
   *  Constructs a new ResultsPanel with its name set to the argument 'name'
   *
   *  @param name The name of this object
   */
  public ResultsPanel(String name) 
  {
    this.name = name;
    yMaxString = "   ";
    xMaxString = "   ";
    xComp = new Hashtable();
    yComp = new Hashtable();
    numX = 0;
    numY = 0;
    data = new int[0][0];
    setVisible(true);
  }


  /**
   *  Returns the name of this object.
   *
   *  @return The name of this object.
   */
  public String getName() {
    return name;
  }


  /**
   *  Inherits from JPanel.  Should not be called except by bona-fide
   *  redrawing.  Calling this method incorrectly can lead to unpredictable
   *  results.
   *
   *  @param g Graphics to use for drawing.
   *
   */
  public synchronized void paintComponent(Graphics g) 
  {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D) g;
    g2.setFont(DEFAULT_FONT);
    FontMetrics fm = this.getFontMetrics(g2.getFont());
    int x_offset = 8 * ROW_SPACING;
    int y_offset = 8 * ROW_SPACING;
    // Rotate 270 degrees so the X-axis labels run vertically. The later quarter turn brings the
    // total to 360, so the Y labels and squares draw unrotated.
    g2.rotate((3 * Math.PI) / 2);
    // Half the spare height of a square above the text ascent, used to centre labels on their
    // squares.
    int y_inset = (SQUARE_SIZE - fm.getAscent()) / 2;

    Enumeration xkeys = xComp.keys();
    while(xkeys.hasMoreElements()) {
      String key = (String) xkeys.nextElement();
      // k is 1-based so each label lines up with its square column. The offset is
      // k*(SQUARE_SIZE+ROW_SPACING) - ROW_SPACING - y_inset; for k=1 that is 14 - y_inset.
      int k = ((Integer) xComp.get(key)).intValue() + 1;
      g2.setColor(Color.black);
      g2.drawString(" "+key,-1 * x_offset - (fm.stringWidth(xMaxString) + 5),
		    fm.stringWidth(yMaxString) + y_offset + (((k * ResultsPanel.ROW_SPACING) - ResultsPanel.ROW_SPACING + (ResultsPanel.SQUARE_SIZE * k)) - y_inset));
    }

    g2.rotate((Math.PI) / 2);
    Enumeration ykeys = yComp.keys();
    while(ykeys.hasMoreElements()) {
      String key = (String) ykeys.nextElement();
      int k = ((Integer) yComp.get(key)).intValue() + 1;
      g2.setColor(Color.black);
      g2.drawString(key,x_offset,
		    y_offset + (fm.stringWidth(xMaxString) + 5) + (((k * ResultsPanel.ROW_SPACING) - ResultsPanel.ROW_SPACING + (ResultsPanel.SQUARE_SIZE * k)) - y_inset));
    }

    for(int i=0; i<data.length; i++) {
      for(int j=0; j<data[i].length; j++) {
	// Squares step by SQUARE_SIZE+ROW_SPACING (16 px) after the label areas. For example, i=0
	// gives x = 16 + width(yMaxString).
	int x = (i + 1) * ROW_SPACING + (i + 1) * SQUARE_SIZE + fm.stringWidth(yMaxString);
	int y = (j + 1) * ROW_SPACING + (j + 1) * SQUARE_SIZE + (fm.stringWidth(xMaxString) + 5);
    	int value = data[i][j];
	// 0 is white (waiting), 1 is green. -1 and any other value are red.
	switch(value) {
	case 0:
	  drawSquare(Color.white, x, y, g2);
	  break;
	case -1:
	  drawSquare(Color.red, x, y, g2);
	  break;
	case 1:
	  drawSquare(Color.green, x, y, g2);
	  break;
	default:
	  drawSquare(Color.red, x, y, g2);
	  break;
	}
    	
      }
    }
  }

  /**
   *  Adds a component to the list of items on the X axis.  The new component
   *  is added with a default value of (0) (waiting for results).
   *
   *  @param addMe An X component to add to the ResultsPanel
   */
  public synchronized void addXComponent(String addMe) 
  {
    // X names are padded with seven spaces and Y names with three. The longest padded name sets
    // the label margin used by paintComponent and zvalidate.
    if((addMe + "       ").length() > xMaxString.length()) {
      xMaxString = addMe + "       ";
    }
    // Indices are assigned in insertion order. Adding a name that already exists gives it a new
    // index, and its old cells stay in data.
    xComp.put(addMe, new Integer(numX++));
    zvalidate();
  }

  /**
   *  Adds a component to the list of items on the Y axis.  The new component
   *  is added with a default value of (0) (waiting for results).
   *
   *  @param addMe A Y component to add to the ResultsPanel
   */
  public synchronized void addYComponent(String addMe) 
  {
    if((addMe + "   ").length() > yMaxString.length()) {
      yMaxString = addMe + "   ";
    }
    yComp.put(addMe, new Integer(numY++));
    zvalidate();
  }

  /**
   *  Forces recalibration of the component's layout using the current bounds
   *
   */
  public void zvalidate() 
  {
    super.validate();
    FontMetrics fm = this.getFontMetrics(DEFAULT_FONT);
    // Preferred size is never below 380 px per side. For example, numX=3 gives width(yMaxString) +
    // 48 + 14 + 20.
    int w = Math.max(fm.stringWidth(yMaxString) + (ResultsPanel.SQUARE_SIZE + ResultsPanel.ROW_SPACING) * numX + ResultsPanel.SQUARE_SIZE + 20, 380);
    int h = Math.max(fm.stringWidth(xMaxString) + (ResultsPanel.SQUARE_SIZE + ResultsPanel.ROW_SPACING) * numY + ResultsPanel.SQUARE_SIZE + 20, 380);
    setPreferredSize( new Dimension(w, h));
  }

  /**
   *  Updates table entry [x-string, y-string] with the result @isGood@
   *  If either X or Y component is not present in the table, table is rebuilt
   *  with the new component.
   *
   *  @param x_val Name of the X component
   *  @param y_val Name of the Y component
   *  @param isGood The result to enter into the table [ (true) = good = green square
   *                         (false) = bad = red square  ]
   */

  public synchronized void updateTable(String x_val, String y_val, boolean isGood) 
  {
    // Grow the table if components were added since it was last built
    if(numX > data.length || numY > data[0].length) {
      // New cells start at 0 (waiting), and earlier results keep their indices.
      int temp[][] = new int[numX][numY];
      for(int i=0; i<temp.length; i++) {
	for(int j=0; j<temp[0].length; j++) {
	  temp[i][j] = 0;
	}
      }
      for(int i=0; i<data.length; i++) {
	for(int j=0; j<data[i].length; j++) {
	  temp[i][j] = data[i][j];
	}
      }
      data = temp;
    }
    // Update the table
    if(isGood) {
      // Both names must already have been added, because only added names have an index in xComp
      // and yComp.
      data[((Integer)xComp.get(x_val)).intValue()][((Integer)yComp.get(y_val)).intValue()] = 1;
    }
    else {
      data[((Integer)xComp.get(x_val)).intValue()][((Integer)yComp.get(y_val)).intValue()] = -1;
    }
    repaint();
  }

  /**
   *  Flushes all information from this ResultsPanel, and returns it to a blank panel of 0x0 dimensions.
   */
  public synchronized void clear() {
    // Resets the margins to a single space, where the constructor uses three.
    xComp = new Hashtable();
    yComp = new Hashtable();
    numX = 0;
    numY = 0;
    data = new int[0][0];
    xMaxString = " ";
    yMaxString = " ";
  }

  /**
   *  Draws the rectangles that make up the outputs of this component.
   *
   *  @param c Color of the draw operation
   *  @param x Position X on the component to begin the draw
   *  @param y Position Y on the component to begin the draw
   *  @param g Graphics context on which to draw
   */
  protected void drawSquare(Color c, int x, int y, Graphics g) 
  {
    g.setColor(c);
    g.fillRect(x, y, SQUARE_SIZE, SQUARE_SIZE);
  }


}
