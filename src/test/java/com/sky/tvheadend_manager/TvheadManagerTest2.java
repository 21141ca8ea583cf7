package com.sky.tvheadend_manager;

import java.util.Iterator;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TvheadManagerTest2 {
	/**
	 * All tests share the TvheadendInfos singleton, so state carries across tests.
	 * testAddUnencrypted does not set this folder: setFolder points the singleton here first.
	 */
	static final String folder="files/tvheadend_test";

	@BeforeClass
	public static void setFolder() {
		TvheadendInfos.getInstance().setTvheadendFolder(folder);
	}
	
	@Test
	public void testCreateTag() {

		String out_console_file = "output_console";
		String tagName = "Unitest_TNT";

		TvheadendInfos infos = TvheadendInfos.getInstance();
		infos.setTvheadendFolder(folder);

		UtilsUnitTest.waitPopulate();
				
		// cleaning
		CmdParser.parseCmds("del tag " + tagName);
		// Repopulate after the delete so tagsList reflects the changed files before the assertion
		// reads it.
		infos.populateInfo();
		UtilsUnitTest.waitPopulate();
		Assert.assertTrue("Tag TNT not delete ", !tagExistUnique(tagName));
		// add test
		CmdParser.parseCmds("add tag " + tagName);
		Assert.assertTrue("Tag TNT not add", tagExistUnique(tagName));

		// required not appropriated but need to wait end of writing file for
		// database tvheadend
		infos.populateInfo();
		UtilsUnitTest.waitPopulate();

		Assert.assertTrue("Tag TNT not add", tagExistUnique(tagName));

		// add identical name
		CmdParser.parseCmds("add tag " + tagName);

		Assert.assertTrue("Tag TNT multiple add", tagExistUnique(tagName));

		// required not appropriated but need to wait end of writing file for
		// database tvheadend
		infos.populateInfo();
		UtilsUnitTest.waitPopulate();
		Assert.assertTrue("Tag TNT multiple add", tagExistUnique(tagName));
	}
	
	
	@Test
	public void testDeleteService() {

		String tagName = "Unitest_Clair";

		TvheadendInfos infos = TvheadendInfos.getInstance();

		//always need populate tvheadend
		infos.setTvheadendFolder(folder);
		UtilsUnitTest.waitPopulate();
		
		// add tag if not exist
		CmdParser.parseCmds("add channel tst " + tagName + " clair ");
		
		// ServiceInfo is an inner class, so it has to be built through a Muxes instance.
		Muxes.ServiceInfo srv=new Muxes().newServiceInfo();
		srv.svcname="TF1";
		srv.sid=1145;
		srv.serviceUUID="e8949898269dd03083d3198176284e5b";
		
		// A tag that does not exist changes nothing.
		ChannelsManager.delete("serv", srv.serviceUUID, "Unitest_None");

		// tagContainService compares only svcname and sid. serviceUUID is set for the delete call
		// below.
		Assert.assertTrue("Channel TF1 missing", tagContainService(tagName,srv));
		String confUUID = infos.findChannel(srv.serviceUUID).configUUID;

		ChannelsManager.delete("serv", srv.serviceUUID, tagName);

		Assert.assertTrue("Channel TF1 still exist", !tagContainService(tagName,srv));

		// The service stays in its config, so adding it to another tag by uuid puts the tag there.
		ChannelsManager.addChannel(srv.serviceUUID, "Unitest_Other", ChannelsManager.UUID_MODE);
		ChannelConfig conf = infos.findChannel(srv.serviceUUID);
		Assert.assertEquals(confUUID, conf.configUUID);
		Assert.assertTrue(conf.tags.contains(infos.getTagByName("Unitest_Other").tagUUID));
		Assert.assertEquals(1, infos.chConfigList.values().stream().filter(c -> c.services.contains(srv.serviceUUID)).count());

	}

	@Test
	public void testAddUnencrypted() {

		String out_console_file = "output_console";
		String tagName = "Unitest_Clair";

		TvheadendInfos infos = TvheadendInfos.getInstance();

		UtilsUnitTest.waitPopulate();

		// cleaning
		CmdParser.parseCmds("del tag " + tagName);
		infos.populateInfo();
		UtilsUnitTest.waitPopulate();

		Assert.assertTrue("Tag CLAIR not delete ", !tagExistUnique(tagName));
		// add test
		CmdParser.parseCmds("add channel tst " + tagName + " clair ");

		Assert.assertTrue("Tag CLAIR not add", tagExistUnique(tagName));

		// required not appropriated but need to wait end of writing file for
		// database tvheadend
		infos.populateInfo();
		UtilsUnitTest.waitPopulate();
		Assert.assertTrue("Tag CLAIR not add", tagExistUnique(tagName));

		Muxes.ServiceInfo find_serv=new Muxes().newServiceInfo();
		find_serv.svcname="TF1";
		find_serv.sid=1145;
		
		Assert.assertTrue("Channel TF1 missing", tagContainService(tagName,find_serv));

	}
	
	@Test
	public void testAddProvId() {

		String out_console_file = "output_console";
		String tagName = "Unitest_BBOX";

		TvheadendInfos infos = TvheadendInfos.getInstance();

		infos.setTvheadendFolder(folder);
		UtilsUnitTest.waitPopulate();
	
		// cleaning
		CmdParser.parseCmds("del tag " + tagName );
		infos.populateInfo();
		UtilsUnitTest.waitPopulate();
		Assert.assertTrue("Tag BBOX not delete ", !tagExistUnique(tagName));
		// add test
		CmdParser.parseCmds("add channel 0xa823 " + tagName + " provid " );

		Assert.assertTrue("Tag BBOX not add", tagExistUnique(tagName));

		// required not appropriated but need to wait end of writing file for
		// database tvheadend
		infos.populateInfo();
		UtilsUnitTest.waitPopulate();
		Assert.assertTrue("Tag BBOX not add", tagExistUnique(tagName));

		Muxes.ServiceInfo find_serv=new Muxes().newServiceInfo();
		find_serv.svcname="CINE+ CLUB";
		find_serv.sid=8302;
		
		Assert.assertTrue("Channel CINE+ CLUB missing", tagContainService(tagName,find_serv));

	}
	

	/**
	 * True when exactly one tag has this name.
	 */
	private boolean tagExistUnique(String tagName) {
		int ret = 0;

		TvheadendInfos infos = TvheadendInfos.getInstance();
		for (Tag tag : infos.tagsList.values()) {
			if (tag.name.equals(tagName)) {
				ret++;
			}
		}

		return ret == 1;
	}
	/**
	 * Returns on the first channel under tagName that has a service with the same svcname and sid.
	 * The result of findServiceInfos is used without a null check, so a null result throws.
	 */
	private boolean tagContainService(String tagName,Muxes.ServiceInfo serv) {
		ChannelConfig ch_config;
		Muxes.ServiceInfo serv_info;

		TvheadendInfos infos = TvheadendInfos.getInstance();
		for (Iterator iterator = infos.getChannelsTagList(tagName).iterator(); iterator
				.hasNext();) {

			ch_config = (ChannelConfig) iterator.next();
			for (Iterator iterator1 = ch_config.getServices().iterator(); iterator1.hasNext();) {
				String servUUID = (String) iterator1.next();

				serv_info = infos.findServiceInfos(servUUID);
				if (serv.svcname.equals(serv_info.svcname))
					if (serv.sid == serv_info.sid) {
						return true;
					}

			}
		}
		return false;
	}
	
}
