/**
 * Wraps one string so that toString returns it as given.
 */
public final class LabelText
{
  private String text;

  // Object interface

  public final String toString()
  {
    return text;
  }

  public LabelText(String text)
  {
    super();
    this.text = text;
  }
}
