/**
 * readToken returns the text from pos up to the next '<' that is not inside double quotes, always
 * taking at least one character. It leaves pos at that '<' or at the end of the text.
 */
public final class TagScanner
{
  String text;
  int pos;


  final String readToken()
  {
    boolean quoted = false;    

    final int start = pos;
    do
    {
      switch (text.charAt(pos))
      {
        case '"'   :   quoted = !quoted; break;
        default    :  break;
      }
      pos++;
    }
    while (pos < text.length() &&
           (text.charAt(pos) != '<' ||
            quoted));

    return text.substring(start, pos);
  }

  public TagScanner(String text)
  {
    super();
    this.text = text;
  }
}
