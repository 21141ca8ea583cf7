/*
 * JUnit tests that run CmdParser commands and check what they print. Each test points System.out
 * at the file output_console and empties it first. The data tests also point the TvheadendInfos
 * singleton at the test folder and call waitPopulate before the command. The UtilsUnitTest helpers
 * then read or search that file. System.setOut is global and is never restored, so later output in
 * the same JVM still goes to the last stream opened.
 */
package com.sky.tvheadend_manager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Test;

public class TvheadendMangerTest 
{

	/**
	 * A relative path, so the tests must run from a working directory that contains this folder.
	 */
	final static String folder = "files/tvheadend_test";
	
	@Test
	public void testCmdParser() {
		final String out_console_file = "output_console";
		try
		{
			// Clearing first means earlier runs leave nothing the assertions could match.
			UtilsUnitTest.clearConsoleFile(out_console_file);
			PrintStream out = new PrintStream(out_console_file);
			System.setOut(out);

			CmdParser.parseCmds("list " );
			
			File f = new File(out_console_file);
			// Index 0 holds the first command's message. The second command's message is expected
			// at index 1, so the lines follow the order of the commands.
			String ret = UtilsUnitTest.readLineFile(f, 0);
			Assert.assertEquals("list error", "missing parameter", ret );

			CmdParser.parseCmds("unknow ");
			ret = UtilsUnitTest.readLineFile(f, 1);
			Assert.assertEquals("unknow error", "unknow command", ret );
			// The stream is closed here but stays installed as System.out.
			out.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

	
	}
	
	@Test
	public void testGetChConfigList() {
		final String out_console_file = "output_console";
		try
		{
			UtilsUnitTest.clearConsoleFile(out_console_file);
			PrintStream out = new PrintStream(out_console_file);
			System.setOut(out);

			TvheadendInfos infos = TvheadendInfos.getInstance();
			infos.setTvheadendFolder(folder );
			// The folder is set, then waitPopulate runs, then the command is parsed. The assertion
			// depends on data read from that folder.
			UtilsUnitTest.waitPopulate();
			
			CmdParser.parseCmds("list ch_config");
			File f = new File(out_console_file);
			// The expected text stops after the svcname field, so only the leading fields of that
			// service record are checked.
			Assert.assertTrue("Config parse error", UtilsUnitTest.findAllOutput("services : {\"sid\":6207,\"lcn\":0,\"lcn_minor\":0,\"lcn2\":0,\"srcid\":0,\"svcname\":\"SFR SPORT 4K\",", f));
			out.close();

		
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

	
	}
	
	@Test
	public void testGetChTagList() {
		final String out_console_file = "output_console";
		try
		{
			UtilsUnitTest.clearConsoleFile(out_console_file);
			PrintStream out = new PrintStream(out_console_file);
			System.setOut(out);

			TvheadendInfos infos = TvheadendInfos.getInstance();
			infos.setTvheadendFolder(folder );
			UtilsUnitTest.waitPopulate();
			
			// The argument after ch_tag names the tag whose channels are listed.
			CmdParser.parseCmds("list ch_tag BBOX");
			File f = new File(out_console_file);
			Assert.assertTrue("ch tag error", UtilsUnitTest.findAllOutput("services : {\"sid\":7644,\"lcn\":0,\"lcn_minor\":0,\"lcn2\":0,\"srcid\":0,\"svcname\":\"BEIN SPORTS  3 HD\",", f));
			out.close();

		
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

	
	}
	@Test
	public void testGetTagList() {
		final String out_console_file = "output_console";
		try
		{
			UtilsUnitTest.clearConsoleFile(out_console_file);
			PrintStream out = new PrintStream(out_console_file);
			System.setOut(out);

			TvheadendInfos infos = TvheadendInfos.getInstance();
			infos.setTvheadendFolder(folder );
			UtilsUnitTest.waitPopulate();
			
			CmdParser.parseCmds("list tags");
			File f = new File(out_console_file);
			Assert.assertTrue("Tag not found", UtilsUnitTest.findAllOutput("SDTV", f));
			out.close();

		
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

	
	}
	
	@Test
	public void testGetMuxesList() {
		final String out_console_file = "output_console";
		try
		{
			UtilsUnitTest.clearConsoleFile(out_console_file);
			PrintStream out = new PrintStream(out_console_file);
			System.setOut(out);

			TvheadendInfos infos = TvheadendInfos.getInstance();
			infos.setTvheadendFolder(folder );
			UtilsUnitTest.waitPopulate();
			
			// The identifier after "muxes" is passed through unchanged; the check is only that a
			// service named Action HD appears in the output.
			CmdParser.parseCmds("list muxes 4e130385cf891e457db39cb2ce0ff0de");
			File f = new File(out_console_file);
			Assert.assertTrue("muxes parse error", UtilsUnitTest.findAllOutput("Action HD", f));
			out.close();

		
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

	
	}
	
		
}
