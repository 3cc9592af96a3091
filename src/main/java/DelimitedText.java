/**
 * Wraps a string and prints it between "<?" and "?>" markers.
 */
public final class DelimitedText
{
    private String text;

    public final String toString()
    {
        return "<?" + text + "?>";
    }
    
    public DelimitedText(String s)
    {
        text = s;
    }
}
