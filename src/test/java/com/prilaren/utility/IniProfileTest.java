/*
 * Checks that IniProfile reads UTF-16 ini files with or without a byte order mark. It also checks
 * that values written through it are read back by a fresh instance, even for a file that did not
 * exist before the first write. Each test writes its own file into a TemporaryFolder, so the tests
 * share nothing.
 */
package com.prilaren.utility;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniProfileTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private File write(String charset, String text) throws Exception {
		File oFile = mFolder.newFile();
		FileOutputStream oOut = new FileOutputStream(oFile);
		oOut.write(text.getBytes(Charset.forName(charset)));
		oOut.close();
		return oFile;
	}

	@Test
	public void readsSectionsKeysAndEscapesOfUtf16WithByteOrderMark() throws Exception {
		// Covers a key before any section, a line starting with ';', the same key in two sections,
		// escape sequences and a trailing backslash.
		File oFile = write("UTF-16LE", "\uFEFFtop=1\r\n; comment=x\r\n[VCStaticCommand]\r\nIDS_CMD_CALL=call@dial\r\n"
				+ "[VCStaticPrompt]\r\nIDS_CALL_F=Call\\tnow\\nplease \\u00e9\r\nIDS_CMD_CALL=ring\r\nIDS_TAIL=end\\\r\n");
		IniProfile oIni = new IniProfile(oFile.getPath());

		// A null section reads the keys that come before the first section header.
		assertEquals("1", oIni.getString(null, "top", "", false));
		assertEquals("call@dial", oIni.getString("VCStaticCommand", "IDS_CMD_CALL", "", false));
		// The same key in another section keeps its own value.
		assertEquals("ring", oIni.getString("VCStaticPrompt", "IDS_CMD_CALL", "", false));
		assertEquals("Call\tnow\nplease \u00e9", oIni.getString("VCStaticPrompt", "IDS_CALL_F", "", false));
		// A lone trailing backslash is kept as a literal character.
		assertEquals("end\\", oIni.getString("VCStaticPrompt", "IDS_TAIL", "", false));
		assertEquals("default", oIni.getString("VCStaticPrompt", "IDS_MISSING", "default", false));
		// A key that exists only in another section still yields the default.
		assertEquals("default", oIni.getString("NoSection", "top", "default", false));
		assertEquals("x", oIni.getString(null, "; comment", "x", false));
		assertEquals(10000, oIni.getInt("VCEngineSetting", "Timeout", 10000, false));
	}

	@Test
	public void writtenValuesAreReadBackAndBigEndianReadsWithoutMark() throws Exception {
		// Big-endian text without a mark must still be read as UTF-16.
		File oFile = write("UTF-16BE", "[DigitDial]\nNoConstraint=0\n");
		IniProfile oIni = new IniProfile(oFile.getPath());
		oIni.writeInt("DigitDial", "LegalDigitLength1", 7);
		oIni.writeString("DigitDial", "NoConstraint", "1");
		// Backslashes and line breaks are written here and must come back unchanged.
		oIni.writeString("DigitDial", "AdaptModelFile", "C:\\models\\new\\");
		oIni.writeString("VCStaticPrompt", "IDS_COPYRIGHT", "Voice Commander\r\nCall by voice.\n");

		// A fresh instance reads the file again, so the values checked come from disk.
		IniProfile oAgain = new IniProfile(oFile.getPath());
		assertEquals(7, oAgain.getInt("DigitDial", "LegalDigitLength1", 0, false));
		assertEquals(1, oAgain.getInt("DigitDial", "NoConstraint", 0, false));
		assertEquals("C:\\models\\new\\", oAgain.getString("DigitDial", "AdaptModelFile", "", false));
		assertEquals("Voice Commander\r\nCall by voice.\n", oAgain.getString("VCStaticPrompt", "IDS_COPYRIGHT", "", false));
	}

	@Test
	public void aProfileForAFileNotYetMadeMakesItAtTheFirstWrite() throws Exception {
		// The file is only named here; nothing is created until the first write.
		File oFile = new File(mFolder.getRoot(), "VCDynamic.0409.ini");
		IniProfile oIni = new IniProfile(oFile.getPath());
		oIni.writeInt("DigitDial", "CmdRejectionLevel", 15);
		oIni.writeInt("DigitDial", "NoConstraint", 1);

		IniProfile oAgain = new IniProfile(oFile.getPath());
		// The default of 10 differs from the written 15, so the value must come from the file.
		assertEquals(15, oAgain.getInt("DigitDial", "CmdRejectionLevel", 10, false));
		assertEquals(1, oAgain.getInt("DigitDial", "NoConstraint", 0, false));
	}
}
