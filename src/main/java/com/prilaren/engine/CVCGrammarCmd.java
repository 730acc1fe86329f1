package com.prilaren.engine;

/**
 * One command of a recognizer's grammar group: its text (or the ini key of its text) and its id.
 * The native recognizer reads both fields by name.
 */
public class CVCGrammarCmd
{
	public String szCmdName;
	public int lCmdID;

	public CVCGrammarCmd(String szCmdName, int lCmdID)
	{
		this.szCmdName = szCmdName;
		this.lCmdID = lCmdID;
	}
}
