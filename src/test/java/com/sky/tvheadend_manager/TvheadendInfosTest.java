package com.sky.tvheadend_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

	static final String CINE = "2d4f6b8a0c1e3a5c7e9f1b3d5f7a9c05";
	static final String MUXES = "input/dvb/networks/" + CmdParserTest.NETWORK + "/muxes/";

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

		while (infos.getServerChannels().size() < 2) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		assertEquals(Set.of(CmdParserTest.CONF_SFR, "3b5d7f9a1c2e4a6c8e0f2b4d6f8a0c12"), infos.getServerChannels().keySet());
		ChannelConfig sfr = infos.getServerChannels().get(CmdParserTest.CONF_SFR);
		assertEquals(CmdParserTest.CONF_SFR, sfr.getUUID());
		assertEquals(List.of(CmdParserTest.SERV_SFR), sfr.getServices());
	}

	@Test
	public void testPackedMuxes() {
		UtilsUnitTest.freshFolder();
		TvheadendInfos infos = TvheadendInfos.getInstance();

		// Version '1' file, a negative integer.
		assertEquals(-1, infos.findServiceInfos("5c2a8e1f3b6d4a7c9e0f2b4d6a8c1e03").s_type_user);
		// Version '0' file.
		assertEquals("CINE+ CLUB", infos.findServiceInfos(CINE).getSvcname());
		assertEquals(12012000, infos.getMux(CINE).getConfig().getFrequency());
		assertEquals(3, infos.getMuxesList(CmdParserTest.NETWORK).size());
	}

	@Test
	public void testDamagedPackedMuxIsSkipped() throws Exception {
		File folder = UtilsUnitTest.freshFolder();
		File packed = new File(folder, MUXES + "e3c4d5e6f708192a3b4c5d6e7f8a9ba3");
		byte[] data = Files.readAllBytes(packed.toPath());
		Files.write(packed.toPath(), java.util.Arrays.copyOf(data, data.length / 2));
		TvheadendInfos infos = TvheadendInfos.getInstance();
		infos.populateInfo();

		assertNull(infos.findServiceInfos(CINE));
		assertEquals(2, infos.getMuxesList(CmdParserTest.NETWORK).size());
	}
}
