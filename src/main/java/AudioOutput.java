/*
 * Opens a streaming audio line for 6800 Hz, 8-bit, mono, signed big-endian samples and starts it
 * in the constructor. writeLevel then pushes one sample per call, and flushLine drops anything
 * still queued. If setup fails, any line already opened is closed and the error is rethrown
 * wrapped.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public final class AudioOutput
{
    SourceDataLine line;
    /**
     * Reused so that each single-sample write needs no new array.
     */
    private byte[] sampleBuffer = new byte[1];
    
    public AudioOutput() throws Exception
    {
        super();
        try
        {
            AudioFormat format = new AudioFormat(6800f, 8, 1, true, true);
            line = (SourceDataLine)AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format, 800));
            line.open(format, 800);
            line.start();
        }
        catch(Exception ex)
        {
            if(line != null)
            {
                if(line.isOpen())
                {
                    line.close();
                }
                line = null;
            }
            throw new Exception(ex);
        }
    }

    public final void writeLevel(int b)
    {
        // The level is shifted down by 31, so 31 becomes sample 0 and 0 becomes -31.
        sampleBuffer[0] = (byte)(b - 31);
        line.write(sampleBuffer, 0, 1);
    }
    
    public final void flushLine()
    {
        line.flush();
    }
}
