package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Texts of the screens in the current language. Each language is a table of "key=text" lines,
 * shipped as a resource; the lines of a "[]" key are separated by "|", and lines starting with
 * "#" are comments.
 */
public final class Messages {

	private static final String[] LANGUAGES = { "English", "Deutsch" };

	private static final String[] TABLES = { "/messages_en.txt", "/messages_de.txt" };

	private static Hashtable texts = load(TABLES[0]);

	private Messages() {
	}

	/**
	 * A key without a text in the table is returned as it is.
	 */
	public static String get(final String key) {
		final String text = (String) texts.get(key);
		return (text == null) ? key : text;
	}

	public static String[] getLines(final String key) {
		final Vector lines = new Vector();
		final String text = get(key);
		int start = 0;
		int end;
		while ((end = text.indexOf('|', start)) >= 0) {
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		lines.addElement(text.substring(start));
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String[] getLanguages() {
		return LANGUAGES;
	}

	/**
	 * Screens built after this call show the texts of the named language; an unknown name changes
	 * nothing.
	 */
	public static void setLanguage(final String name) {
		for (int i = 0; i < LANGUAGES.length; i++) {
			if (LANGUAGES[i].equals(name)) {
				texts = load(TABLES[i]);
			}
		}
	}

	private static Hashtable load(final String resource) {
		final Hashtable table = new Hashtable();
		final InputStream in = Messages.class.getResourceAsStream(resource);
		if (in == null) {
			return table;
		}
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[512];
			int count;
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
			in.close();
			final String content = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < content.length()) {
				int end = content.indexOf('\n', start);
				if (end < 0) {
					end = content.length();
				}
				// trailing blanks belong to the text, so only a carriage return is cut off
				final String line = content.substring(start,
						(end > start && content.charAt(end - 1) == '\r') ? end - 1 : end);
				final int separator = line.indexOf('=');
				if (separator > 0 && line.charAt(0) != '#') {
					table.put(line.substring(0, separator), line.substring(separator + 1));
				}
				start = end + 1;
			}
		} catch (IOException e) {
			// a table that cannot be read leaves the keys showing
		}
		return table;
	}
}
