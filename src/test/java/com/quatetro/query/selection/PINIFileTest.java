/*
 * Exercises PINIFile, an INI reader and writer, and PStringVector against temporary files. Reads
 * check typed getters and their defaults; writes check that each change lands in the file at once
 * unless delayed writing is on, and that write failures surface as UncheckedIOException. The test
 * rereads the file from disk after each change to confirm it.
 */
package com.quatetro.query.selection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PINIFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(List<String> lines) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), lines);
		return file;
	}

	private List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void reading() throws Exception {
		// Lines starting with ';' or '#' and lines without '=' count as neither sections nor
		// entries, as the entry list below shows.
		PINIFile ini = new PINIFile(write(Arrays.asList("; comment", "[GENERAL]", "NAME=abc", "EMPTY=",
				"COUNT=12", "BAD=x1", "FLAG=TRUE", "ONE=1", "NO=yes", "# note", "no equals line",
				"[LIST]", "ITEM=a", "ITEM=", "ITEM=b")).getPath());
		assertEquals("abc", ini.getStringValue("GENERAL", "NAME", "d"));
		assertEquals("d", ini.getStringValue("GENERAL", "MISSING", "d"));
		// The two-argument getter falls back to an empty string.
		assertEquals("", ini.getStringValue("GENERAL", "MISSING"));
		assertEquals("", ini.getStringValue("GENERAL", "EMPTY", "d"));
		assertEquals(12, ini.getIntValue("GENERAL", "COUNT", 5));
		assertEquals(5, ini.getIntValue("GENERAL", "MISSING", 5));
		// A value that is present but not a number yields 0, whereas a missing key yields the
		// default.
		assertEquals(0, ini.getIntValue("GENERAL", "BAD", 5));
		assertTrue(ini.getBooleanValue("GENERAL", "FLAG", false));
		// TRUE and 1 both read as true, while yes reads as false.
		assertTrue(ini.getBooleanValue("GENERAL", "ONE", false));
		assertFalse(ini.getBooleanValue("GENERAL", "NO", true));
		// The first character of the value is returned, and an empty value falls back to the
		// default.
		assertEquals('a', ini.getCharValue("GENERAL", "NAME", '?'));
		assertEquals('?', ini.getCharValue("GENERAL", "EMPTY", '?'));
		// Repeated keys are collected in file order with empty values dropped.
		assertArrayEquals(new String[] {"a", "b"}, ini.getStringValues("LIST", "ITEM"));
		assertArrayEquals(new String[] {"GENERAL", "LIST"}, ini.getSections());
		assertArrayEquals(new String[] {"NAME", "EMPTY", "COUNT", "BAD", "FLAG", "ONE", "NO"},
				ini.getSectionEntries("GENERAL"));
		assertTrue(ini.hasSection("LIST"));
		// Section names are matched case-sensitively.
		assertFalse(ini.hasSection("list"));
	}

	@Test
	public void writingAndRemoving() throws Exception {
		File file = write(Arrays.asList("[A]", "K=1", "", "[B]", "X=y"));
		PINIFile ini = new PINIFile(file.getPath());
		ini.setStringValue("A", "K", "2");
		ini.setStringValue("A", "N", "new");
		ini.setStringValue("C", "Z", "1");
		// An updated key stays in place, a new key follows its section's last entry ahead of the
		// blank line, and an unknown section is appended at the end.
		assertEquals(Arrays.asList("[A]", "K=2", "N=new", "", "[B]", "X=y", "[C]", "Z=1"), lines(file));
		// A fresh instance reads the file, proving the change reached disk.
		assertEquals("new", new PINIFile(file.getPath()).getStringValue("A", "N"));
		ini.removeValue("A", "N");
		ini.removeSection("B");
		// Removing a section drops its header and entries but keeps the blank line before it.
		assertEquals(Arrays.asList("[A]", "K=2", "", "[C]", "Z=1"), lines(file));
		ini.removeAll();
		assertEquals(0, lines(file).size());
		// Constructing on a missing path succeeds; only the write fails, here because the parent
		// directory does not exist.
		PINIFile lost = new PINIFile(new File(folder.getRoot(), "missing/x.ini").getPath());
		assertThrows(UncheckedIOException.class, () -> lost.setStringValue("A", "K", "1"));
		File full = new File(folder.getRoot(), "full.ini");
		PINIFile noSpace = new PINIFile(full.getPath());
		// The link is created after construction, and writing to /dev/full fails for lack of
		// space.
		Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
		assertThrows(UncheckedIOException.class, () -> noSpace.setStringValue("A", "K", "1"));
	}

	@Test
	public void removeSectionEndingAFullBuffer() throws Exception {
		List<String> content = new ArrayList<String>();
		content.add("[A]");
		// 61 entries plus the header put 62 lines ahead of [B], and the file must end up as
		// exactly those lines.
		for (int i = 0; i < 61; i++)
			content.add("K" + i + "=" + i);
		content.add("[B]");
		content.add("X=1");
		File file = write(content);
		PINIFile ini = new PINIFile(file.getPath());
		ini.removeSection("B");
		assertFalse(ini.hasSection("B"));
		assertEquals(content.subList(0, 62), lines(file));
	}

	@Test
	public void delayedWrite() throws Exception {
		File file = write(Arrays.asList("[A]", "K=1"));
		PINIFile ini = new PINIFile(file.getPath());
		ini.setDelayedWrite(true);
		ini.setStringValue("A", "K", "2");
		assertEquals(Arrays.asList("[A]", "K=1"), lines(file));
		String nl = System.getProperty("line.separator");
		// While writing is delayed, content() holds the updated text joined with the platform line
		// separator, and turning the delay off flushes it.
		assertEquals("[A]" + nl + "K=2" + nl, ini.content().toString());
		ini.setDelayedWrite(false);
		assertEquals(Arrays.asList("[A]", "K=2"), lines(file));
	}

	@Test
	public void stringVector() {
		PStringVector v = new PStringVector();
		// Elements are added in descending order, so e0 ends up last at index 69.
		for (int i = 0; i < 70; i++)
			v.addElement("e" + (69 - i));
		assertEquals(70, v.size());
		assertEquals("e0", v.elementAt(69));
		v.insertElementAt("x", 1);
		assertEquals("x", v.elementAt(1));
		// Inserting at 1 shifts every later element one place up.
		assertEquals("e68", v.elementAt(2));
		assertEquals("e0", v.elementAt(70));
		assertTrue(v.contains("x"));
		v.removeElement("x");
		assertEquals(-1, v.indexOf("x"));
		assertEquals(1, v.indexOf("e68"));
		// The sort compares strings, so e9 comes after e69 and finishes last.
		v.sort();
		String[] all = v.getElementArray();
		assertEquals(70, all.length);
		assertEquals("e0", all[0]);
		assertEquals("e9", all[69]);
		// This range runs past the end, since 68 plus 5 exceeds 70, and the size stays at 70.
		v.removeItems(68, 5);
		assertEquals(70, v.size());
	}
}
