import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of the catalog document. content keeps character data, comments, declarations and
 * child elements in document order, so toString gives the element back as XML.
 */
public final class XmlElement
{
  String name;
  private String tag;
  ArrayList content = new ArrayList();
  // Character data only; markup inside the element is left out.
  public String text = "";
  // Child element name to the first child of that name.
  public Hashtable childByName = new Hashtable();

  /**
   * Enumerates the child elements of that name in document order.
   */
  public final Enumeration children(String childName)
  {
    Vector matches = new Vector();
    for (int i = 0; i < content.size(); i++)
    {
      if (content.get(i) instanceof XmlElement && ((XmlElement)content.get(i)).name.equals(childName))
        matches.addElement(content.get(i));
    }
    return matches.elements();
  }

  /**
   * Null when there is no child of that name.
   */
  public final XmlElement child(String childName)
  {
    return (XmlElement)childByName.get(childName);
  }

  /**
   * A value that is not an integer throws the Error that AttributeValue gives.
   */
  public final int intValue()
  {
    return new AttributeValue(name, text.trim()).getIntValue();
  }

  // Object interface

  public final String toString()
  {
    StringBuffer xml = new StringBuffer("<" + tag + ">");
    if (tag.endsWith("/"))
      return xml.toString();
    for (int i = 0; i < content.size(); i++)
      xml.append(content.get(i));
    return xml.append("</" + name + ">").toString();
  }

  /**
   * The tag is the text between '<' and '>', attributes and any closing '/' included.
   */
  public XmlElement(String tag)
  {
    super();
    this.tag = tag;
    name = tag.replace('/', ' ').trim().split("\\s+")[0];
  }
}
