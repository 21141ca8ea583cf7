/*
 * Checks what TvheadendInfos loads from a new copy of the test data: packed mux files in both
 * format versions, a damaged packed file, and the channel list fetched from the python server
 * script started on the same folder. Started processes are collected in a list and destroyed after
 * each test.
 */
package com.sky.tvheadend_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.sky.tvheadend_manager.UtilsUnitTest.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * Reading the mux files through the native library, as populateInfo does.
 */
public class TvheadendInfosTest {

	static final String MUXES = "input/dvb/networks/" + NETWORK + "/muxes/";

	List<Process> started = new ArrayList<>();

	@After
	public void stopServer() throws Exception {
		for (Process p : started) {
			p.destroy();
			p.waitFor();
		}
	}

	@Test(timeout = 30000)
	public void testServerChannelList() throws Exception {
		File folder = UtilsUnitTest.freshFolder();
		// A server channel whose first service is unknown here.
		Utils.writeJsonToFile("{\"services\": [\"00000000000000000000000000000bad\"], \"tags\": []}", folder + "/channel/config/ghost");
		UtilsUnitTest.startServer(folder, started);
		TvheadendInfos infos = TvheadendInfos.getInstance();
		infos.populateInfo();

		// The server list fills in after populateInfo returns; the loop waits for two entries, and
		// the pause gives any unwanted third entry time to arrive before the key set is compared.
		while (infos.getServerChannels().size() < 2) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		assertEquals(Set.of(CONF_SFR, CONF_BEIN), infos.getServerChannels().keySet());
		ChannelConfig sfr = infos.getServerChannels().get(CONF_SFR);
		assertEquals(CONF_SFR, sfr.getUUID());
		assertEquals(List.of(SERV_SFR), sfr.getServices());
	}

	@Test
	public void testPackedMuxes() {
		UtilsUnitTest.freshFolder();
		TvheadendInfos infos = TvheadendInfos.getInstance();

		// Version '1' file: an integer in fewer than 8 bytes with its high bit set, a negative integer.
		assertEquals(11538000, infos.getMux(SERV_ACTION).getConfig().getFrequency());
		assertEquals(-1, infos.findServiceInfos(SERV_ACTION).s_type_user);
		// Version '0' file.
		assertEquals("CINE+ CLUB", infos.findServiceInfos(SERV_CINE).getSvcname());
		assertEquals(12012000, infos.getMux(SERV_CINE).getConfig().getFrequency());
		assertEquals(3, infos.getMuxesList(NETWORK).size());
	}

	@Test
	public void testDamagedPackedMuxIsSkipped() throws Exception {
		File folder = UtilsUnitTest.freshFolder();
		File packed = new File(folder, MUXES + "e3c4d5e6f708192a3b4c5d6e7f8a9ba3");
		byte[] data = Files.readAllBytes(packed.toPath());
		// Cutting the packed mux file to half its length breaks it; its service CINE+ CLUB is then
		// unknown while the other two mux files still load.
		Files.write(packed.toPath(), java.util.Arrays.copyOf(data, data.length / 2));
		TvheadendInfos infos = TvheadendInfos.getInstance();
		infos.populateInfo();

		assertNull(infos.findServiceInfos(SERV_CINE));
		assertEquals(2, infos.getMuxesList(NETWORK).size());
	}
}
