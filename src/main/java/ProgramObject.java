/*
 * Serializable labelled entry holding either a file name or a raw byte image; toString returns the
 * label for display.
 */
import java.io.Serializable;

public class ProgramObject implements Serializable {
	static final long serialVersionUID = 6255637063071309443L;
	
	String label, file;
	byte image[];

	public ProgramObject(String l, String f) {
		label = l; file = f;
	}
	public ProgramObject(String l, byte b[]) {
		label = l; image = b;
	}
	public String toString() {
		return label;
	}
}
