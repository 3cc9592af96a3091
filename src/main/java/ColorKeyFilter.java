/*
 * Keeps fully zero pixels and paints every other pixel one replacement colour, giving a
 * single-colour silhouette. Indexed images are filtered through their palette.
 */
import java.awt.image.RGBImageFilter;

final class ColorKeyFilter extends RGBImageFilter
{
    private int replacementRgb;
    
    public ColorKeyFilter(int replacementRgb)
    {
        super();
        this.replacementRgb = replacementRgb;
        canFilterIndexColorModel = true;
    }

    public final int filterRGB(int x, int y, int rgb)
    {
        if(rgb == 0x0)
        {
            return 0x0;
        }
        return replacementRgb;
    }
}
