/*
 * Pins down the edge cases of the StringUtil helpers that parse tag data and server answers.
 */
package fi.ralrera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilTest {
	StringUtil util = new StringUtil();

	@Test
	public void splitKeepsEmptyFields() {
		// Unlike String.split, empty fields are kept, the trailing one too; "a::b" shows a
		// delimiter of several characters.
		assertArrayEquals(new String[] { "a", "b", "", "c", "" }, StringUtil.split("a;b;;c;", ";"));
		assertArrayEquals(new String[] { "a", "b" }, StringUtil.split("a::b", "::"));
		assertArrayEquals(new String[] { "abc" }, StringUtil.split("abc", ";"));
	}

	@Test
	public void replaceEveryOccurrence() {
		assertEquals("a+b+c", StringUtil.replace("a-b-c", "-", "+"));
		// Replaced text is not searched again, so turning "a" into "aa" ends; a null source gives
		// null and a null replacement deletes.
		assertEquals("aaXaa", StringUtil.replace("aXa", "a", "aa"));
		assertNull(StringUtil.replace(null, "-", "+"));
		assertEquals("abc", StringUtil.replace("a-b-c", "-", null));
	}

	@Test
	public void processContentTrimsOnlyLastField() {
		// The count is 3 for two semicolons, but the trailing delimiter in "a;b;" adds nothing.
		assertEquals(3, util.getAmountOfDelimiters("a;b;c"));
		assertEquals(2, util.getAmountOfDelimiters("a;b;"));
		assertArrayEquals(new String[] { " a ", "b" }, util.processContent(" a ; b "));
		assertArrayEquals(new String[] { "a", "b" }, util.processContent("a;b;"));
	}

	@Test
	public void byteArrayToHexString() {
		// Two upper-case digits per byte, with a leading zero kept; no bytes give null, not an
		// empty string.
		assertEquals("001FABFF", StringUtil.byteArrayToHexString(new byte[] { 0x00, 0x1f, (byte) 0xab, (byte) 0xff }));
		assertNull(StringUtil.byteArrayToHexString(null));
		assertNull(StringUtil.byteArrayToHexString(new byte[0]));
	}

	@Test
	public void byte2strDropsControlBytes() {
		// Control bytes 0x02 and newline are dropped, and byte 0xe4 maps to the character U+00E4.
		assertEquals("Ab\u00e4", util.byte2str(new byte[] { 'A', 0x02, 'b', '\n', (byte) 0xe4 }));
		assertEquals("", util.byte2str(null));
	}

	@Test
	public void removeHtmlKeepsTextAroundTags() {
		assertEquals("Hello world!", StringUtil.removeHtml("Hello <b>world</b>!"));
		assertEquals("ab", StringUtil.removeHtml("a<br>b"));
		// A "<" with no closing ">" stays as text.
		assertEquals("a < b", StringUtil.removeHtml("a < b"));
		assertEquals("plain", StringUtil.removeHtml("plain"));
	}
}
