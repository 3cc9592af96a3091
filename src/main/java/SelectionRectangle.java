import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

public final class SelectionRectangle extends JComponent
{
  int startX; // start of the mouse selection rectangle
  int startY; // start of the mouse selection rectangle
  int endX; // end of the mouse selection rectangle
  int endY; // end of the mouse selection rectangle
  int minX; // upper left starting corner of the mouse selection rectangle
  int minY; // upper left starting corner of the mouse selection rectangle
  int maxX; // determine the width of the selection rectangle
  int maxY; // determine the height of the selection rectangle
  Rectangle rect = new Rectangle();
  Rectangle bounds = new Rectangle();


  // JComponent interface

  public final void paintComponent(Graphics g)
  {
    // In XOR mode, drawing the same rectangle twice erases it.
    g.setXORMode(Color.yellow); // draw in XOR mode
    // Start and end may be in any order, so the minimum corner is taken to allow dragging up or
    // left.
    minX = Math.min(startX, endX); // determine starting point (eg could be the lower right corner)
    minY = Math.min(startY, endY); // determine starting point (eg could be the lower left corner)
    maxX = Math.max(startX, endX); // determine the width of the selection rectangle
    maxY = Math.max(startY, endY); // determine the height of the selection rectangle
    g.drawRect(minX, minY, maxX - minX, maxY - minY); // draw the selection rectangle
    // The bounds match the drawn rectangle, e.g. start (40,30) and end (10,50) give x 10, y 30,
    // width 30, height 20.
    bounds.setBounds(minX, minY, maxX - minX, maxY - minY);
  }
}
