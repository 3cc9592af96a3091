/*
 * Extends GridBagConstraints with chainable setters tied to one component, so a caller can build
 * the constraints and add that component to a container in one expression.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

public final class GridBagHelper extends GridBagConstraints
{
  private Component component;

  public GridBagHelper(Component component)
  {
    this.component = component;
  }

  public final GridBagHelper setPosition(int x, int y)
  {
    gridx = x;
    gridy = y;
    return this;
  }

  public final GridBagHelper setGridWidth(int width)
  {
    // Setting a width always forces the height back to one row.
    gridwidth = width;
    gridheight = 1;
    return this;
  }

  public final GridBagHelper setWeight(double x, double y)
  {
    weightx = x;
    weighty = y;
    return this;
  }

  public final GridBagHelper setInsets(int top_, int left_, int bottom_, int right_)
  {
    insets = new Insets(top_, left_, bottom_, right_);
    return this;
  }

  public final void addTo(Container target)
  {
    target.add(component, this);
  }
}
