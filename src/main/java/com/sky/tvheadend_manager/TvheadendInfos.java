/*
 * Loads a Tvheadend configuration tree from disk into in-memory maps (channel tags, channel
 * configs, DVB networks with their muxes, and a service index keyed by service UUID), then fetches
 * the server's live channel list over HTTP on a background thread. A single lazily created
 * instance runs populateInfo, which fills each map in turn, sets its populated flag and notifies
 * registered listeners, then links each indexed service to a channel config that lists it. Lookup
 * methods resolve UUIDs and names against these maps, and the display methods print results to
 * standard output as JSON or text. Changing the folder reloads everything, while changing the
 * server URL only refetches the online list.
 */
package com.sky.tvheadend_manager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;
import com.sky.tvheadend_manager.Muxes.CAID;
import com.sky.tvheadend_manager.Muxes.ServiceInfo;
import com.sky.tvheadend_manager.Muxes.Stream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class TvheadendInfos {
	
	/**
	 * Tag UUID, taken from the file name under channel/tag, to the parsed tag; loader threads
	 * write it concurrently.
	 */
	protected ConcurrentHashMap<String, Tag> tagsList = new ConcurrentHashMap<>();
	/**
	 * Channel config UUID, taken from the file name under channel/config, to the parsed config.
	 */
	protected ConcurrentHashMap<String, ChannelConfig> chConfigList = new ConcurrentHashMap<>();
	/**
	 * Channels fetched from the server, keyed by the UUID of the on-disk config that owns the same
	 * first service; the background fetch locks on this map while rebuilding it.
	 */
	protected ConcurrentHashMap<String,ChannelConfig> chConfigListOnline = new ConcurrentHashMap<>();
	/**
	 * Service UUID to its ServiceInner; filled while mux files are parsed and read by
	 * findServiceInfos and findChannel.
	 */
	protected ConcurrentHashMap<String, ServiceInner> serviceMap = new ConcurrentHashMap<>();
	/**
	 * Network folder name to its parsed muxes, one list per network, filled on the thread running
	 * populateInfo.
	 */
	protected HashMap<String,List<Muxes>> mapMuxes = new HashMap<>();
	protected List<String> networksList = Collections.synchronizedList(new ArrayList<>());

	final static String DEFAULT_TVHEADEND_FOLDER = "/home/hts/.hts/tvheadend";
	protected File parent_folder = new File(DEFAULT_TVHEADEND_FOLDER);
	/**
	 * Base URL without a port; getServerChannelList appends ":9981" and the API path.
	 */
	String tvheadenServer = "http://127.0.0.1";

	final static String NAME_MODE = "name";
	final static String UNENCRYPTED = "clair";
	final static String PROVIDERID = "provid";

	private static TvheadendInfos instance = null;

	private TvheadendInfos (){
	}
	
	/**
	 * Ties a parsed service to the mux it was read from and to a channel config listing it; chConf
	 * stays null for services that no config references.
	 */
	public class ServiceInner{
		ServiceInfo serv;
		ChannelConfig chConf;
		Muxes mux;
	}
	
	static {
		// The absolute path is tried first; on UnsatisfiedLinkError the library is loaded from the
		// jar root instead. Failures are only printed, so class loading continues either way.
		String libname = "libtvheadendparser.so";
		try {
			System.load("/home/devuser/workspace/tvheadendManager/files/"+libname);
		}catch(UnsatisfiedLinkError e) {
			e.printStackTrace();
			try {
				NativeUtils.loadLibraryFromJar("/"+libname);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * These flags let addTvheadendInfoChangedListener replay events that already fired to
	 * listeners added later.
	 */
	boolean tagsListPopulated = false;
	boolean chConfigListPopulated = false;
	boolean mapMuxesListPopulated = false;
	boolean networksListPopulated = false;
	

	protected ArrayList<TvheadenInfosChangeListener> infosChangedListener = new ArrayList<TvheadenInfosChangeListener>();

	protected void fireTagChangedListener(){
		for(TvheadenInfosChangeListener listener : infosChangedListener){
			listener.onTagChanged();
		}
	}

	protected void fireNetworksChangedListener(){
		for(TvheadenInfosChangeListener listener : infosChangedListener){
			listener.onNetworksChanged();
		}
	}

	protected void fireMuxesChangedListener(){
		for(TvheadenInfosChangeListener listener : infosChangedListener){
			listener.onMuxesChanged();
		}
	}

	protected void fireChannelConfigChangedListener(){
		for(TvheadenInfosChangeListener listener : infosChangedListener){
			listener.onChannelConfigChanged();
		}
	}

	/**
	 * Null and already registered listeners are ignored. A new listener is called at once for
	 * tags, networks and muxes if they are already loaded; channel config changes are not
	 * replayed.
	 */
	public void addTvheadendInfoChangedListener(TvheadenInfosChangeListener listener){
		if(listener != null && !infosChangedListener.contains(listener)){
			infosChangedListener.add(listener);
			if(tagsListPopulated)listener.onTagChanged();
			if(networksListPopulated)listener.onNetworksChanged();
			if(mapMuxesListPopulated)listener.onMuxesChanged();
		}
	}

	/**
	 * The first call builds the instance and loads everything synchronously, so it blocks on disk
	 * parsing; later calls return the same object.
	 */
	public static TvheadendInfos getInstance() {
		if(instance == null) {
			instance = new TvheadendInfos();
			instance.populateInfo();
		}
		return instance;
	}
	
	/**
	 * Order matters: services enter serviceMap only while muxes are parsed, so the linking loop
	 * must follow the network loop, and the online fetch relies on findChannel, which needs chConf
	 * already set.
	 */
	public void populateInfo() {
		tagsListPopulated = false;
		chConfigListPopulated = false;
		mapMuxesListPopulated = false;
		networksListPopulated = false;
		chConfigList.clear();
		tagsList.clear();
		networksList.clear();
		mapMuxes.clear();
		serviceMap.clear();
		
		// Each populate method clears and refills the same field map and returns it, so this
		// assignment keeps the same object.
		chConfigList = populateChannelConfigList();
		chConfigListPopulated = true;
		fireChannelConfigChangedListener();
		
		tagsList = populateTagList();
		tagsListPopulated = true;
		fireTagChangedListener();
		// Every entry under input/dvb/networks counts as one network; its muxes are fully parsed
		// before the next entry.
		File networks = Utils.getFile(parent_folder, "input", "dvb","networks" );
		if(networks != null && networks.isDirectory()) {
			for(String netw : networks.list()) {
				networksList.add(netw);
				mapMuxes.put(netw, populateMuxesList(netw));
			}
		}
		networksListPopulated = true;
		mapMuxesListPopulated = true;
		fireNetworksChangedListener();
		fireMuxesChangedListener();

		// link each known service to the channel config that references it
		for(ChannelConfig ch_conf : chConfigList.values()) {
			// A service listed by several configs ends up linked to whichever config the loop
			// visits last.
			for(String servUUID : ch_conf.services) {
				ServiceInner servIN = serviceMap.get(servUUID);
				if(servIN != null) {
					servIN.chConf = ch_conf;
				}
			}
		}

		// The fetch runs on its own thread, so populateInfo returns before chConfigListOnline is
		// filled.
		getServerChannelList();

	}

	public ConcurrentHashMap<String,ChannelConfig> getServerChannels(){
		return chConfigListOnline;
	}
	
	public ConcurrentHashMap<String,Tag> getTagList(){
		return tagsList;
	}
  
	private ConcurrentHashMap<String,Tag> populateTagList(){
		tagsList.clear();
		File tag_folder = Utils.getFile(parent_folder, "channel" ,"tag" );
		if(tag_folder != null && tag_folder.isDirectory()) {
			// Files are parsed on five threads; the file name becomes the tag UUID, and files that
			// parse to null are skipped.
			ExecutorService executor = Executors.newFixedThreadPool(5);
			for(String tagUUID : tag_folder.list()) {
				executor.execute(new Runnable() {
		            @Override
		             public void run() {
		    			File file_tag = new File(tag_folder.getAbsolutePath()+"/"+tagUUID);
		    			
		    			Tag tag = Utils.parseJson(file_tag, Tag.class, false);
		    			if(tag != null) {
		    				tag.tagUUID = tagUUID;
		    				tagsList.put(tag.tagUUID, tag);
		    			}
		            }
		        });
		    }
			// Shutdown followed by spinning until every task finishes ensures the map is complete
			// before it is returned.
			executor.shutdown();
			while(!executor.isTerminated());
		}
		return tagsList;
	}
	
	public ConcurrentHashMap<String, ChannelConfig> getChannelConfigList(){
		return chConfigList;
	}
	
	/**
	 * Same pattern as populateTagList: five parser threads, file name as config UUID, null parses
	 * skipped.
	 */
	private ConcurrentHashMap<String, ChannelConfig> populateChannelConfigList(){
		chConfigList.clear();
		File ch_configFolder = Utils.getFile(parent_folder, "channel" ,"config" );
		if(ch_configFolder != null && ch_configFolder.isDirectory()) {
			ExecutorService executor = Executors.newFixedThreadPool(5);
			for(String confUUID : ch_configFolder.list()) {
				executor.execute(new Runnable() {
		            @Override
		             public void run() {
		    			File file_config = new File(ch_configFolder.getAbsolutePath()+"/"+confUUID);

		    			ChannelConfig ch_conf = Utils.parseJson(file_config, ChannelConfig.class, false);
		    			if(ch_conf != null) {
		    				ch_conf.configUUID = confUUID;
		    				chConfigList.put(ch_conf.configUUID, ch_conf);
		    			}
		            }
		        });
		    }
			executor.shutdown();
			while(!executor.isTerminated());
		}
		return chConfigList;
	}
	
	public List<String> getNetworksList(){
		return networksList;
	}
	
	public List<Muxes> getMuxesList(String network){
		return mapMuxes.get(network);
	}
	
	/**
	 * Each mux file is parsed twice: once as a generic map to reach the services object keyed by
	 * UUID, and once as Muxes through a JSON round trip. Muxes land in the synchronized list in
	 * completion order.
	 */
	private List<Muxes> populateMuxesList(String network){
		List<Muxes> muxes = Collections.synchronizedList(new ArrayList<>());
		File muxes_folder = Utils.getFile(parent_folder, "input", "dvb","networks", network, "muxes" );
		if(muxes_folder != null && muxes_folder.isDirectory()) {
			ExecutorService executor = Executors.newFixedThreadPool(5);

			for(String mux_f : muxes_folder.list()) {
				executor.execute(new Runnable() {
		            @Override
		             public void run() {
		    			File mux = new File(muxes_folder.getAbsolutePath()+"/"+mux_f);
		    			
		    			Object obj = Utils.parseJson(mux, Object.class, true);
		    			if(obj != null) {
		    		        String json = new Gson().toJson(obj);
							Muxes ret = new Gson().fromJson(json, Muxes.class);
							if(ret != null) {
								// Starts from a fresh service container, which the loop below
								// fills only from the generic map.
								ret.config.service = ret.newService();
								Object config_obj = ((LinkedTreeMap)obj).get("config");
								Object serv_obj = ((LinkedTreeMap)config_obj).get("services");
								// Keys of the services object are service UUIDs; each value is
								// converted to ServiceInfo and indexed under its key.
								if(((LinkedTreeMap)serv_obj).size() > 0) {
									for(Object key : ((LinkedTreeMap)serv_obj).keySet()) {
										Object serv_info = ((LinkedTreeMap)serv_obj).get(key);
										if( serv_info != null) {
											String json_srv = new Gson().toJson(serv_info);
											ServiceInfo srv = new Gson().fromJson(json_srv, ServiceInfo.class );
											ServiceInner servIN = new ServiceInner();
											servIN.serv = srv;
											servIN.mux = ret;
											// The UUID is set only after a successful add, by
											// reading back the element just appended; each mux
											// owns its list, so no other thread appends to it
											// here.
											if(ret.config.service.serviceInfo.add(srv)) {
												serviceMap.put((String) key, servIN);
												ret.config.service.serviceInfo.get(ret.config.service.serviceInfo.size()-1).serviceUUID = (String)key;
											}
									        
										}
									}
								}
								// The mux UUID is the file name, since it is assigned here rather
								// than read from the JSON.
								ret.muxUUID = mux_f;
								muxes.add(ret);
							}
		    			}
		            }
		        });
		    }
			executor.shutdown();
			while(!executor.isTerminated());
		}
		return muxes;
	}

	
	public void displayTagList() {
		for(Tag t : tagsList.values()) {
			System.out.println(t.toString());
		}
	}
	
	/**
	 * Mode "name" prints service name and UUID, the UNENCRYPTED and PROVIDERID modes delegate and
	 * return, and null or any other mode prints each service as full JSON. Services missing from
	 * serviceMap print as their raw UUID.
	 */
	public void displayChConfigList(String mode, String parameters) {
		int mode_int = 0;
		if(mode != null) {
			switch(mode) {
				case NAME_MODE:
					mode_int = 1;
					break;
				case UNENCRYPTED:
					displayUnencrypted();
					return;
				case PROVIDERID:
					displayProviderId(parameters);
					return;
				default:
					break;
			}
		}

		StringBuilder strB = new StringBuilder();
		for(ChannelConfig ch_config : chConfigList.values()) {
			strB.append("services : ");
			for(String serv : ch_config.services) {
				ServiceInfo serv_info = findServiceInfos(serv);
				if(serv_info != null) {
				switch(mode_int) {
					case 1:
						strB.append(serv_info.svcname+" ["+serv_info.serviceUUID+"]");
						break;
					default:
						strB.append(new Gson().toJson(serv_info) );
						break;
				}
				}else {
					strB.append(serv);
				}
				strB.append(",");
			}
			strB.append("\n");
			strB.append("tags : ");
			for(String tag_str : ch_config.tags) {
				strB.append(findTagName(tag_str));
				strB.append(",");
			}
			strB.append("\n");
		}
		System.out.println(strB.toString());
	}
	
	/**
	 * A config is added at most once thanks to the break. Tags are compared by name, and unknown
	 * tag UUIDs are compared as the UUID itself.
	 */
	public ArrayList<ChannelConfig> getChannelsTagList(String tagName){
		ArrayList<ChannelConfig> ret = new ArrayList<>();
		if(tagName != null) {
			for(ChannelConfig ch_config : chConfigList.values()) {
				for(String tag_str : ch_config.tags) {
					if(tagName.equals(findTagName(tag_str))) {
						ret.add(ch_config);
						break;
					}
				}
			}
		}
		return ret;
	}
	
	public void displayChTagList(String tagName) {
		if(tagName != null) {
			StringBuilder strB = new StringBuilder();
			for(ChannelConfig ch_config : getChannelsTagList(tagName)) {
				strB.append("services : ");
				for(String serv : ch_config.services) {
					ServiceInfo serv_info = findServiceInfos(serv);
					if(serv_info != null) {
						strB.append(new Gson().toJson(serv_info) );
					}else {
						strB.append(serv);
					}
					strB.append(",");
				}
				strB.append("\n");
				strB.append("tags : ");
				for(String tag_str : ch_config.tags) {
					strB.append(findTagName(tag_str));
					strB.append(",");
				}
				strB.append("\n");
			}
			System.out.println(strB.toString());
		}
	}
	
	public void displayMuxesList(String network) {
		if(network != null ) {
			List<Muxes> muxes = mapMuxes.get(network);
			if(muxes != null ) {
				muxes.stream().forEach(m -> System.out.println(new Gson().toJson(m)));
			}
		}
	}
	
	public void displayNetworksList() {
		for(String netw : networksList) {
			System.out.println(netw);
		}
	}
	
	/**
	 * Linear search over networks in list order, returning the first mux whose services contain
	 * the UUID, or null.
	 */
	public Muxes getMux(String servUUID) {
		if(servUUID != null) {
			for(String netw : networksList) {
				List<Muxes> muxes = mapMuxes.get(netw);
				if(muxes != null) {
					for(Muxes mux : muxes) {
						ServiceInfo f_serv = mux.config.service.serviceInfo.parallelStream().filter(serv -> serv.serviceUUID.equals(servUUID)).findAny().orElse(null);
						if(f_serv!=null) {
							return mux;
						}	
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Gathers, from every mux of every network, the services isUnencrypted accepts.
	 */
	public ArrayList<ServiceInfo> getListUnencrypted(){
		ArrayList<ServiceInfo> ret = new ArrayList<>();
		for(String netw : networksList) {
			for(Muxes mux : mapMuxes.get(netw)) {
				ret.addAll(mux.config.service.serviceInfo.parallelStream().filter(serv -> isUnencrypted(serv)).collect(Collectors.toList()));
			}
		}
		return ret;
	}
	
	public void displayUnencrypted() {
		// A parallel forEach prints the services in no fixed order.
		getListUnencrypted().parallelStream().forEach(serv -> System.out.println(new Gson().toJson(serv)));
	}
	
	/**
	 * A service is added once per stream holding a CAID with the given provider id, since the
	 * break only leaves the CAID loop; two such streams add it twice.
	 */
	public ArrayList<ServiceInfo> findChannelsWithProviderId(int providerId){
		ArrayList<ServiceInfo> ret = new ArrayList<>();
		
		for(String netw : networksList) {
			for(Muxes mux : mapMuxes.get(netw)) {
				for(ServiceInfo serv_info : mux.config.service.serviceInfo) {
					for(Stream stream : serv_info.stream) {
						if(stream.caidlist != null) {
							for(CAID caid : stream.caidlist) {
								if(caid.providerid == providerId) {
									ret.add(serv_info);
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	private void displayProviderId(String provid) {
		if(provid == null) {
			System.out.println("provider id null");
			return;
		}
		// Integer.decode accepts decimal, hex with "0x" or "#", and octal with a leading zero:
		// "0x10" gives 16, "010" gives 8. Other text throws NumberFormatException.
		int id = Integer.decode(provid);
		ArrayList<ServiceInfo> servList = findChannelsWithProviderId(id);
		for(ServiceInfo serv_info : servList) {
			System.out.println(new Gson().toJson(serv_info));
		}
	}

	/**
	 * Returns the UUID of the first service whose name matches exactly, searching networks in list
	 * order.
	 */
	public String findServiceUUIDByChannelName(String name) {
		if(name != null) {
			for(String netw : networksList) {
				for(Muxes mux : mapMuxes.get(netw)) {
					for(ServiceInfo serv_info : mux.config.service.serviceInfo) {
						if(serv_info.svcname != null && serv_info.svcname.equals(name)) {
							return serv_info.serviceUUID;
						}
					}
				}
			}
		}
		return null;
	}

	public ServiceInfo findServiceInfos(String servUUID) {
		if(servUUID != null) {
			ServiceInner servIN = serviceMap.get(servUUID);
			if(servIN != null) {
				return servIN.serv;
			}
		}
		return null;
	}

	/**
	 * An unknown UUID is returned as is, so callers always have text to print.
	 */
	public String findTagName(String tagUUID) {
		if(tagUUID != null) {
			Tag tag = tagsList.get(tagUUID);
			if(tag != null) {
				return tag.name;
			}
		}
		return tagUUID;
	}

	public ChannelConfig findChannel(String serviceUUID) {
		if(serviceUUID!=null) {
			ServiceInner servIN = serviceMap.get(serviceUUID);
			if(servIN != null){
				return servIN.chConf;
			}
		}
		return null;
	}
	
	/**
	 * A CA stream anywhere returns false at once; otherwise the result is true only if some stream
	 * has positive width and height. For example, video 720x576 plus audio gives true, audio only
	 * gives false, and video plus CA gives false. Null input gives false.
	 */
	private boolean isUnencrypted(ServiceInfo serv_info) {
		boolean video_stream = false;
		if(serv_info != null) {
			for(Stream stream : serv_info.stream) {
				if(stream.width > 0 && stream.height > 0 ) {
					video_stream = true;
				}
				if(stream.type.equals("CA")) {
					return false;
				}
			}
		}
		return video_stream;
	}
	
	public Tag getTag(String tagUUID) {
		if(tagUUID!=null) {
			return tagsList.get(tagUUID);
		}
		return null;
	}
	
	public Tag getTagByName(String tagName) {
		if(tagName != null) {
			// With duplicate names, the parallel search may return any of the matching tags.
			return tagsList.values().parallelStream().filter(tag-> tag.name.equals(tagName)).findAny().orElse(null);
		}
		return null;
	}
	public String getTvheadendFolder() {
		return parent_folder.getAbsolutePath();
	}
	
	/**
	 * The new path is stored before the checks; if it does not exist or is not writable, a message
	 * is printed and the previously loaded data stays in place.
	 */
	public void setTvheadendFolder(String folder) {
		if(folder != null && !folder.equals(parent_folder.getAbsolutePath())) {
			parent_folder = new File(folder);
			if(!parent_folder.exists()) {
				System.out.println("set folder not exist");
				return;
			}
			if(!parent_folder.canWrite()) {
				System.out.println("set folder not writable");
				return;
			}
			populateInfo();
		}
	}
	
	public String getTvheadendServer() {
		return tvheadenServer;
	}

	public void setTvheadendServer(String url) {
		if(url != null && !url.equals(tvheadenServer)) {	
			
			if(!url.startsWith("http://")) {
				tvheadenServer = "http://"+url;
			}else {
				tvheadenServer = url;
			}
			getServerChannelList();
		}
	}

	/**
	 * Posts to channel/grid with a very large limit and all=1, then maps "entries" to
	 * ChannelConfig. Each channel is kept only if its first service belongs to an on-disk config,
	 * and is re-keyed with that config's UUID so online and on-disk entries share keys; channels
	 * without services or with unknown services are dropped.
	 */
	private void getServerChannelList(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One fetch at a time clears and fills the list.
				synchronized(chConfigListOnline) {
					chConfigListOnline.clear();
					String resp = WebServ.getResponseUrlConnection(tvheadenServer+":9981/api/channel/grid","POST", "limit=999999999&all=1",null,null,null);
					// An unreachable server leaves the list empty.
					if(resp == null) {
						return;
					}
					JsonObject jObj = new JsonParser().parse(resp).getAsJsonObject();
					JsonArray jArr = jObj.get("entries").getAsJsonArray();
					ChannelConfig[] chArr = new Gson().fromJson(jArr,ChannelConfig[].class);
					for(ChannelConfig ch_conf : chArr){
						if(ch_conf.services.size() > 0){
							ChannelConfig off_ch = findChannel(ch_conf.services.get(0));
							if(off_ch != null){
								ch_conf.configUUID = off_ch.configUUID;
								chConfigListOnline.put(ch_conf.configUUID,ch_conf);
							}
						}
					}
				}
			}
		}).start();
	}
}
