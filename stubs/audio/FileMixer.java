// Stand-in for a sound card's mixer: it offers a FileLine (a SourceDataLine writing to a file)
// for any format asked for, and answers the rest of the Mixer interface plainly.
package stubaudio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class FileMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("File mixer", "stand-in", "writes played samples to a file", "1") { };
    static final Line.Info SOURCE = new Line.Info(SourceDataLine.class);

    public Mixer.Info getMixerInfo() { return INFO; }

    // SOURCE.matches accepts any Line.Info (DataLine.Info too) whose class is a SourceDataLine.
    public boolean isLineSupported(Line.Info info) { return SOURCE.matches(info); }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("only SourceDataLine: " + info);
        }
        return new FileLine(info instanceof DataLine.Info ? (DataLine.Info) info : null);
    }

    // Unlimited, so AudioSystem takes this as a mixing mixer.
    public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }

    public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SOURCE }; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    /**
     * Always empty, even while FileLines from getLine are open, whereas the Mixer interface says
     * this lists the source lines currently open on the mixer.
     */
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
    public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    public void open() { }
    public void close() { }
    /**
     * Reports open from the start and after close, since open and close do nothing here; the Line
     * interface has isOpen say whether the line is open.
     */
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type type) { return false; }
    public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls"); }
    /**
     * The listener is dropped, so no OPEN or CLOSE events ever reach it.
     */
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }
}
