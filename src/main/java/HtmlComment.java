/**
 * Wraps a string so that toString returns it between HTML comment delimiters.
 */
public final class HtmlComment {
	private String comment;
	
	public final String toString() {
		return ("<!--"+comment+"-->");		
	}
	
	public HtmlComment(String comment) {
		this.comment = comment;
	}
}
