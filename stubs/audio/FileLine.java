// Stand-in for a sound card's output line (SourceDataLine). What is written is played out at the
// format's frame rate into the file named by system property stub.audio.file (raw sample bytes;
// nowhere when the property is unset). As with a real line, write blocks while the buffer is
// full, flush drops what is buffered, drain waits until it has played, and an empty buffer plays
// nothing (so nothing reaches the file).
package stubaudio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class FileLine implements SourceDataLine {
    private final DataLine.Info info;
    private AudioFormat format;
    private byte[] buf;              // ring of bytes written but not yet played
    private int head, count;
    private boolean open, running;
    private long anchor, playedSinceAnchor; // frames due = time since anchor * rate - played
    private long framePosition;
    private OutputStream out;
    private Thread clock;

    FileLine(DataLine.Info info) {
        this.info = info;
        AudioFormat[] formats = info == null ? new AudioFormat[0] : info.getFormats();
        format = formats.length > 0 ? formats[0] : new AudioFormat(8000f, 8, 1, true, false);
    }

    public synchronized void open(AudioFormat f, int bufferSize) throws LineUnavailableException {
        if (open) {
            return;
        }
        if (f.getFrameRate() <= 0 || f.getFrameSize() <= 0) {
            throw new IllegalArgumentException("format needs a frame rate and size: " + f);
        }
        int frame = f.getFrameSize();
        int size = bufferSize > 0 ? bufferSize : (int) f.getFrameRate() / 2 * frame; // half a second
        size = Math.max(frame, size - size % frame);
        String name = System.getProperty("stub.audio.file");
        try {
            out = name == null || name.isEmpty() ? null : new FileOutputStream(name);
        } catch (IOException e) {
            throw new LineUnavailableException("cannot write " + name + ": " + e);
        }
        format = f;
        buf = new byte[size];
        head = 0;
        count = 0;
        open = true;
    }

    public void open(AudioFormat f) throws LineUnavailableException { open(f, AudioSystem.NOT_SPECIFIED); }
    public void open() throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }

    // Moves what the time since the anchor has played from the ring to the file. Lock held.
    private void play() {
        long now = System.nanoTime();
        if (!running || count == 0) {
            // Nothing is playing, so the next sample starts from now.
            anchor = now;
            playedSinceAnchor = 0;
            return;
        }
        int frame = format.getFrameSize();
        long due = (long) ((now - anchor) * (double) format.getFrameRate() / 1e9) - playedSinceAnchor;
        int n = (int) Math.min(due * frame, count);
        if (n <= 0) {
            return;
        }
        int first = Math.min(n, buf.length - head);
        try {
            if (out != null) {
                out.write(buf, head, first);
                out.write(buf, 0, n - first);
            }
        } catch (IOException e) {
            System.err.println("stub audio line: " + e);
            out = null;
        }
        head = (head + n) % buf.length;
        count -= n;
        playedSinceAnchor += n / frame;
        framePosition += n / frame;
        notifyAll(); // room for a blocked write, or an end for drain
    }

    public synchronized int write(byte[] b, int off, int len) {
        if (len % format.getFrameSize() != 0) {
            throw new IllegalArgumentException("not a whole number of frames: " + len);
        }
        int done = 0;
        while (open && done < len) {
            play();
            int n = Math.min(len - done, buf.length - count);
            if (n == 0) {
                if (!running) {
                    break; // a stopped line would never make room
                }
                try {
                    wait(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            }
            for (int i = 0; i < n; i++) {
                buf[(head + count + i) % buf.length] = b[off + done + i];
            }
            count += n;
            done += n;
            notifyAll(); // wakes the clock if it idled on an empty ring
        }
        return done;
    }

    public synchronized void drain() {
        while (open && running && count > 0) {
            try {
                wait(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            play();
        }
    }

    public synchronized void flush() {
        head = 0;
        count = 0;
        notifyAll();
    }

    public synchronized void start() {
        if (!open || running) {
            return;
        }
        running = true;
        play();
        if (clock == null) {
            // Plays the ring out while nobody calls the line, so the file keeps up with time.
            clock = new Thread("stub audio line") {
                public void run() {
                    synchronized (FileLine.this) {
                        while (open) {
                            play();
                            try {
                                FileLine.this.wait(running && count > 0 ? 2 : 0);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            };
            clock.setDaemon(true);
            clock.start();
        }
        notifyAll();
    }

    public synchronized void stop() {
        play();
        running = false;
        notifyAll();
    }

    public synchronized void close() {
        open = false;
        running = false;
        count = 0;
        clock = null;
        notifyAll();
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            System.err.println("stub audio line: " + e);
        }
        out = null;
    }

    public synchronized boolean isOpen() { return open; }
    public synchronized boolean isRunning() { return running; }
    public synchronized boolean isActive() { play(); return running && count > 0; }
    public synchronized int available() { play(); return open ? buf.length - count : 0; }
    public synchronized int getBufferSize() { return buf == null ? 0 : buf.length; }
    public synchronized AudioFormat getFormat() { return format; }
    public synchronized long getLongFramePosition() { play(); return framePosition; }
    public int getFramePosition() { return (int) getLongFramePosition(); }
    public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

    public Line.Info getLineInfo() { return info != null ? info : new DataLine.Info(SourceDataLine.class, format); }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type type) { return false; }
    public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls"); }
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }
}
