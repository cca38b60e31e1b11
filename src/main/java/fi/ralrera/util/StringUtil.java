package fi.ralrera.util;

import java.util.Vector;

public class StringUtil {

	public static String[] split(String original, String separator) {
		Vector nodes = new Vector();
		int index = original.indexOf(separator);
		while (index >= 0) {
			nodes.addElement(original.substring(0, index));
			original = original.substring(index + separator.length());
			index = original.indexOf(separator);
		}

		nodes.addElement(original);
		String[] result = new String[nodes.size()];
		if (nodes.size() > 0) {
			for (int loop = 0; loop < nodes.size(); loop++) {
				result[loop] = (String) nodes.elementAt(loop);
			}
		}
		return result;
	}

	public String byte2str(byte[] b) {
		StringBuffer sb = new StringBuffer();
		int c;
		for (int i = 0; b != null && i < b.length; i++) {
			c = b[i] & 0xff;
			if (c >= 32)
				sb.append((char) c);
		}

		return sb.toString();
	}

	public static String replace(String s, String oldStr, String newStr) {
		if (s == null)
			return s;

		if (oldStr == null)
			return s;

		/*
		 * newStr can be null
		 */
		if (newStr == null)
			newStr = "";

		int i = s.indexOf(oldStr);
		while (i != -1) {
			s = s.substring(0, i) + newStr
					+ s.substring(oldStr.length() + i);
			i = s.indexOf(oldStr, i + (newStr.length()));
		}
		return s;
	}

	/**
	 * Processes the given content. Returns an array of strings that is
	 * populated with separate fields. The field separator in content is
	 * semi-colon (;). Example of the content: abc;def Returned array would be
	 * of size 2: {"abc","def"}. Only the last field is trimmed.
	 * 
	 * @param content
	 *            The content to be processed.
	 * @return An array of strings containing separate fields of the content.
	 */
	public String[] processContent(String content) {
		int amountOfDelimiters = getAmountOfDelimiters(content);
		String[] fields = new String[amountOfDelimiters];

		String cont = content;
		for (int i = 0; i < amountOfDelimiters; i++) {
			int ind = cont.indexOf(";");
			if (ind != -1) {
				String field = cont.substring(0, ind);
				fields[i] = field;
				cont = cont.substring(ind + 1);
			} else {
				fields[i] = cont.trim();
			}
		}
		return fields;

	}

	/**
	 * Returns the number of fields in the given content: one more than the
	 * number of semi-colons, not counting a semi-colon at the very end.
	 * 
	 * @param content
	 *            The content to be processed.
	 * @return Number of fields in the given content.
	 */
	public int getAmountOfDelimiters(String content) {
		int length = content.length();
		int amountOfDelimiters = 1;
		for (int i = 0; i < length; i++) {
			if (i != length - 1) {
				if (content.substring(i, i + 1).equals(";")) {
					amountOfDelimiters++;
				}
			}
		}
		return amountOfDelimiters;
	}

	/**
	 * Converts the given byte array into a hex String.
	 * 
	 * @param bytes
	 *            The byte array to be converted.
	 * @return A hex String or null if the array is null or empty.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		if (bytes != null && bytes.length > 0) {
			String[] hexArray = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
					"9", "A", "B", "C", "D", "E", "F" };

			StringBuffer buffer = new StringBuffer(bytes.length * 2);
			for (int i = 0; i < bytes.length; i++) {
				byte b1 = (byte) (bytes[i] & 0xF0);
				byte b2 = (byte) (b1 >>> 4);
				byte b3 = (byte) (b2 & 0x0F);

				buffer.append(hexArray[b3]);

				byte b4 = (byte) (bytes[i] & 0x0F);
				buffer.append(hexArray[b4]);
			}
			return new String(buffer);
		}
		return null;
	}

	/**
	 * URL-encodes all space-characters in the given String.
	 * 
	 * @param data
	 *            The String to be URLencoded.
	 * @return The URLencoded String or null if data is null.
	 */
	private String URLencodeSpaces(String data) {
		if (data != null) {
			int index = 0;
			StringBuffer sb = new StringBuffer();
			while (true) {
				try {
					int charValue = data.charAt(index++);
					if (charValue != ' ') {
						sb.append((char) charValue);
					} else {
						sb.append("%");
						if (charValue <= '\u000f')
							sb.append("0");
						String s4 = Integer.toHexString(charValue);
						sb.append(s4);
					}
				} catch (Exception ex) {
					// NOT ANY LEFT
					return sb.toString();
				}

			}
		}
		return null;
	}

	/**
	 * Removes HTML tags from the given String.
	 * 
	 * @param data
	 *            The String to be processed
	 * @return String without HTML tags.
	 */
	public static String removeHtml(String data) {
		try {
			if (data.indexOf("<") == -1) {
				return data;
			}
			String done = "";
			int index = data.indexOf("<", 0);
			if (index == -1) {
				return data;
			}
			String current = data;
			while (index >= 0) {
				done += current.substring(0, index);
				int end = current.indexOf(">", index);
				// An unclosed '<' is kept as text
				if (end == -1) {
					done += current.substring(index);
					break;
				}
				current = current.substring(end + 1);
				index = current.indexOf("<", 0);
			}
			// The text after the last tag
			if (index == -1) {
				done += current;
			}
			return done.trim();
		} catch (Exception ex) {
			System.err.println("Error while removing HTML: " + ex.toString());
			return data;
		}
	}

}
