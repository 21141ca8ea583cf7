/*
 * Edits tvheadend channel and tag configuration kept as one JSON file per object under
 * parent_folder, and updates the maps of the TvheadendInfos singleton to match, firing its change
 * listeners after successful writes. addChannel with a name, tag and mode resolves the service
 * UUIDs to add, finds or builds the config holding each one, makes sure the tag exists, and hands
 * the config to the addChannel overload, which removes duplicates, writes and registers it.
 * checkConfig walks every config looking for repeated entries, services held by more than one
 * config and unknown tags, and can repair and rewrite them. Deletion removes a tag from every
 * config before removing the tag itself, or unlinks one tag from the config of a service.
 */
package com.sky.tvheadend_manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class ChannelsManager 
{
	public final static String UUID_MODE = "uuid";
	public final static String PROVIDER_MODE = "provid";
	public final static String UNENCRYPTED = "clair";
	
	public final static String DEL_MODE_TAG = "tag";
	public final static String DEL_MODE_CHANNEL = "channel";

	public final static String DEL_MODE_SERVICE = "serv";
	
	public final static String CHECK_CHANNEL = "channel";
	public final static String CHECK_FIX = "fix";
	
	public final static String TAG_FOLDER = "/channel/tag/";
	public final static String CH_CONFIG_FOLDER = "/channel/config/";
	

	
	/**
	 * Returns the existing tag when one with the same name is in tagsList; otherwise builds a tag
	 * whose UUID has its dashes stripped (36 characters down to 32) and writes it to
	 * TAG_FOLDER/<uuid>. The tag joins tagsList only once the write succeeds, and null is returned
	 * if the write fails.
	 */
	public static Tag createTag(String name)
	{
		TvheadendInfos infos = TvheadendInfos.getInstance();
		Tag tag = infos.tagsList.values().parallelStream().filter(t ->
		{
			return t.name.equals(name);
		}).findAny().orElse(null);
		
		if (tag != null)
		{
			System.out.println("Tag already exists");
			return tag;
		}
		
		
		Tag nTag = new Tag();
		nTag.internal = false;
		nTag.comment = "";
		nTag.enabled = true;
		nTag.name = name;
		nTag.private_bool = false;
		nTag.index = 0;
		nTag.icon = "";
		nTag.title_icon = false;
		nTag.tagUUID = UUID.randomUUID().toString().replace("-", "");
		
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String json = gson.toJson(nTag);
		
		if (Utils.writeJsonToFile(json, infos.parent_folder + ChannelsManager.TAG_FOLDER + nTag.tagUUID))
		{
			if (!infos.tagsList.containsKey(nTag.tagUUID))
			{
				infos.tagsList.put(nTag.tagUUID,nTag);
				infos.fireTagChangedListener();
			}
			return nTag;
		}
		
		return null;
	}

	

	public static void addChannel(String name,String tagName, String mode)
	{
		System.out.println("add channel " + name + " " + tagName + " " + mode);
		if (mode != null)
		{
			// Provider and unencrypted modes hand off and return here, while UUID mode, null and
			// unknown modes carry on to the single-service path below.
			switch (mode)
			{
				case PROVIDER_MODE :
				{
					addChannelWithProviderId(name, tagName);
					return;
				}
				case UUID_MODE :
				{
					break;
				}
				case UNENCRYPTED :
				{
					addUnencryptedChannels(tagName);
					return;
				}
					
			}
		}
		
		TvheadendInfos infos = TvheadendInfos.getInstance();
		String serv_uuid;
		ChannelConfig ch_conf;
		
		
		// A switch on a null String throws NullPointerException, so a null mode is mapped to ""
		// and takes the default branch, which looks the service up by channel name.
		switch (mode != null ? mode : "")
		{
			case UUID_MODE :
			{
				serv_uuid = name;
				ch_conf = infos.findChannel(serv_uuid);
				break;
			}
			default: 
			{
				serv_uuid = infos.findServiceUUIDByChannelName(name);
				
				if (serv_uuid == null)
				{
					System.out.println("no service matching");
					return;
				}
				
				ch_conf = infos.findChannel(serv_uuid);
			}
		}
		
		
		// No config holds this service yet, so a new one is built with a fresh dash-free
		// configUUID and empty lists.
		if (ch_conf == null)
		{
			ch_conf = new ChannelConfig();
			ch_conf.bouquet = "";
			ch_conf.configUUID = UUID.randomUUID().toString().replace("-", "");
			ch_conf.dvr_pre_time = 0;
			ch_conf.dvr_pst_time = 0;
			ch_conf.enabled = true;
			ch_conf.epg_running = -1;
			ch_conf.number = 0;
			ch_conf.services = new ArrayList<String>();
			ch_conf.tags = new ArrayList<String>();
		}
		
		Tag ntag = infos.getTagByName(tagName);
		
		// The tag UUID is added only when the config lacks it. A tag not found by name is created
		// first, and if creating it fails the whole add stops with nothing written.
		if (ntag != null)
		{
			if (ChannelsManager.getTag(ch_conf,ntag.tagUUID) == null)
			{
				ch_conf.tags.add(ntag.tagUUID);
			}
		}
		else
		{
			ntag = ChannelsManager.createTag(tagName);
			
			if (ntag == null)
			{
				return;
			}
			ch_conf.tags.add(ntag.tagUUID);
		}
		
		if (ChannelsManager.serviceExistChannel(ch_conf, serv_uuid) == false)
		{
			ch_conf.services.add(serv_uuid);
		}
		
		// The overload keys its write on configUUID, so a config found above is rewritten in place
		// rather than duplicated.
		ChannelsManager.addChannel(ch_conf); // add new channel or modify existing one
		
	}
	
	
	/**
	 * Only tag and serv modes do anything; any other mode leaves everything as it was.
	 */
	public static void delete(String mode,String param1,String param2)
	{
		switch (mode)
		{
			case DEL_MODE_TAG :
			{
				deleteTag(param1);
				break;
			}
			
			case DEL_MODE_SERVICE :
			{
				deleteServiceFromTag(param1,param2);
				break;
			}
				
		}
		
	}

	/**
	 * Whatever config names, including null, the result comes from checkChannelConfig, so only fix
	 * changes behaviour.
	 */
	public static String checkConfig(String config,boolean fix)
	{
		if (config == null)
		{
			config = CHECK_CHANNEL;
		}
		switch(config)
		{
			case CHECK_CHANNEL :
			{
				return ChannelsManager.checkChannelConfig(fix);
			}
		}
		
		return ChannelsManager.checkChannelConfig(fix);
	}
	
	
	private static boolean serviceExistChannel(ChannelConfig ch_conf,String serv_uuid) 
	{
		String serv = ch_conf.services.parallelStream().filter(s ->
		{
			return s.equals(serv_uuid);
		}).findAny().orElse(null);
		
		if (serv != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns the Tag only when the config lists the UUID and tagsList knows it; otherwise it
	 * returns null.
	 */
	private static Tag getTag(ChannelConfig ch_conf, String tagUUID) 
	{
		if (tagUUID != null)
		{
			String t_ret = ch_conf.tags.parallelStream().filter(tUUID ->
			{
				return tUUID.equals(tagUUID);
			})
			  .findAny()
			  .orElse(null);
			
			if (t_ret != null)
			{
				TvheadendInfos infos = TvheadendInfos.getInstance();
				Tag tag = infos.tagsList.get(tagUUID);
				if (tag != null)
				{
					return tag;
				}
			}
		}
	
		return null;
	}
	
	private static void addChannelWithProviderId(String provId , String tag)
	{
		if (provId == null)
		{
			System.out.println("provider id null");
			return;
		}
		// Integer.decode accepts decimal, 0x hex and leading-zero octal, so "0x1F" gives 31; text
		// that is not a number throws NumberFormatException.
		int id = Integer.decode(provId);
		
		TvheadendInfos infos = TvheadendInfos.getInstance();
		ArrayList<Muxes.ServiceInfo> servList = infos.findChannelsWithProviderId(id);
		
		// Each matching service goes through the full UUID-mode path, so the tag is created on the
		// first pass if needed and reused after that.
		for (Muxes.ServiceInfo serv_info : servList)
		{
			ChannelsManager.addChannel(serv_info.serviceUUID,tag, ChannelsManager.UUID_MODE);
		}
	}
	
	private static void addUnencryptedChannels(String tag)
	{
		TvheadendInfos infos = TvheadendInfos.getInstance();
		for (Muxes.ServiceInfo serv_info : infos.getListUnencrypted())
		{
			ChannelsManager.addChannel(serv_info.serviceUUID,tag, ChannelsManager.UUID_MODE);
		}	
	}
	
	/**
	 * For each config still in the map, the checks run in this order: repeated entries inside the
	 * config, then services shared with other configs (merging them in when fixing), then tag
	 * UUIDs no longer known. Report text from all configs is joined into one string.
	 */
	private static String checkChannelConfig(boolean fix)
	{
		TvheadendInfos infos = TvheadendInfos.getInstance();
		
		StringBuilder stB = new StringBuilder();
		
		for (ChannelConfig ch_conf : infos.chConfigList.values())
		{
			// A config merged into another by a fix is gone from the map but may still come up here.
			if (!infos.chConfigList.containsKey(ch_conf.configUUID))
			{
				continue;
			}
			stB.append(checkUniqueTagAndService(ch_conf,fix));
			stB.append(checkUniqueConfForService(ch_conf,fix));
			stB.append(checkExistingTag(ch_conf,fix));
			
			if (fix && stB.length() > 0)
			{
				boolean success = Utils.writeJsonToFile(new Gson().toJson(ch_conf),infos.parent_folder + ChannelsManager.CH_CONFIG_FOLDER + ch_conf.configUUID);
				if (success)
				{
					System.out.println("Write conf " + ch_conf.configUUID + " file ");
				}
			}
			
		}
		
		if (stB.length() == 0)
		{
			return "No error";
		}
		
		return stB.toString();
	}
	
	
	private static boolean isTagExist(String tagUUID, String tagName) 
	{		
		TvheadendInfos infos = TvheadendInfos.getInstance();
		Tag tag = infos.getTag(tagUUID);
		if (tag != null)
		{
			if (tag.name.equals(tagName))
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * First strips the tag from every config that lists it, removing duplicates and rewriting each
	 * one. Only if every rewrite succeeds is the tag dropped from tagsList and its file deleted.
	 * Returns true only when that file deletion succeeds, and false for an unknown name.
	 */
	private static boolean deleteTag(String tagName)
	{
		TvheadendInfos infos = TvheadendInfos.getInstance();
		Tag tag = infos.getTagByName(tagName);
		boolean faileddelete = false;
		
		if (tag != null)
		{
			Tag tagtmp;
			for (ChannelConfig ch_conf : infos.chConfigList.values())
			{
				if ((tagtmp = ChannelsManager.getTag(ch_conf,tag.tagUUID)) != null)
				{
					if (ch_conf.tags.remove(tagtmp.tagUUID))
					{		
						checkUniqueTagAndService(ch_conf,true);
						if (Utils.writeJsonToFile(new Gson().toJson(ch_conf), infos.parent_folder + ChannelsManager.CH_CONFIG_FOLDER + ch_conf.configUUID))
						{
							System.out.println(tagtmp.name + " tag has been removed from " +  ch_conf.configUUID);
							continue;
						}
					}
					System.out.println(" Failed to remove tag " + tagtmp.name + "  from " +  ch_conf.configUUID);
					faileddelete = true;
				}
			}
			
			if (!faileddelete)
			{
				if (infos.tagsList.remove(tag.tagUUID) != null)
				{
					File f = new File(infos.parent_folder + ChannelsManager.TAG_FOLDER + tag.tagUUID);
					
					if (f.delete())
					{
						System.out.println(tag.name + " tag has been delete ");
						infos.fireTagChangedListener();
						return true;
					}
				}
				System.out.println("failed to delete tag " + tag.name);
			}
		}
		
		return false;
	}
	
	/**
	 * Keeps the first occurrence of each service and tag UUID and, when fixing, removes later
	 * copies in place. Example: services [a,b,a,c] — at i=2 the a is removed, i drops to 1, and
	 * the next pass reads c at index 2, giving [a,b,c]. Each duplicate found adds one report line.
	 */
	private static String checkUniqueTagAndService(ChannelConfig ch_config, boolean fix)
	{
		ArrayList<String> seen = new ArrayList<>();
		StringBuilder stB = new StringBuilder();
		
		for (int i = 0 ; i < ch_config.services.size() ; i++)
		{
			String servUUId = ch_config.services.get(i);
			
			if (seen.contains(servUUId)) 
			{
				stB.append("multiple service " + servUUId  + " exist on " + ch_config.configUUID + "\n");
				if (fix)
				{
					if (ch_config.services.remove(i) != null)
					{
						stB.append("Fix \n");
					}
					else
					{
						stB.append("Failed Fix\n");
					}
					i--; // stay on the same index after removal
				}
			} 
			else 
			{
				seen.add(servUUId);
			}
		}
		
		seen.clear();
		for (int i = 0 ; i < ch_config.tags.size() ; i++)
		{
			String tagUUID = ch_config.tags.get(i);
			if (seen.contains(tagUUID)) 
			{
				stB.append("multiple tag " + tagUUID  + " exist on " + ch_config.configUUID + "\n");
				if (fix)
				{
					if (ch_config.tags.remove(i) != null)
					{
						stB.append("Fix \n");
					}
					else
					{
						stB.append("Failed Fix\n");
					}
					i--; // stay on the same index after removal
				}
			}
			else 
			{
				seen.add(tagUUID);
			}
		}
		
		return stB.toString();
	}

	/**
	 * For each service of ch_config, looks for another config holding it. When fixing, that
	 * config's services and tags are appended into ch_config, then the other config is removed
	 * from the map and its file deleted. A failed removal or deletion returns at once. ch_config
	 * itself is not written here; checkChannelConfig writes it afterwards.
	 */
	private static String checkUniqueConfForService(ChannelConfig ch_config,boolean fix)
	{
		TvheadendInfos infos = TvheadendInfos.getInstance();
		ChannelConfig ch_conf;
		StringBuilder stB = new StringBuilder();
		
		// Loops over a copy because append adds to ch_config.services during the scan, and
		// changing an ArrayList inside its own for-each loop throws
		// ConcurrentModificationException.
		for (String servUUID : new ArrayList<>(ch_config.services))
		{
			ArrayList<String> keys = Collections.list(infos.chConfigList.keys());			
			for (int i = 0 ; i < keys.size() ; i++)
			{
				ch_conf = infos.chConfigList.get(keys.get(i));
				
				if (!ch_conf.equals(ch_config)) //ensure checking doesn't occur on itself
				{
					if (ch_conf.services.contains(servUUID))
					{
						stB.append(servUUID + " exist on " + ch_conf.configUUID + " and " + ch_config.configUUID + "\n");
						
						if (fix)
						{
							ch_config.append(ch_conf);
							
							
							if (infos.chConfigList.remove(ch_conf.configUUID) != null)
							{
								File f = new File(infos.parent_folder + ChannelsManager.CH_CONFIG_FOLDER + ch_conf.configUUID);
								
								if (f.delete())
								{
									System.out.println(ch_conf.configUUID + " config has been delete ");
									stB.append("Fix \n");
									infos.fireChannelConfigChangedListener();
									
									// The map has lost a key, so the key list is rebuilt; i = -1
									// becomes 0 after the loop's i++.
									keys = Collections.list(infos.chConfigList.keys());
									i = -1; // restart the scan from the first key
									continue;
								}
								
							}
							return stB.append("Failed Fix \n").toString();

						}
					}
				}
			}
		}
		
		return stB.toString();
	}
	
	/**
	 * Drops every tag UUID that TvheadendInfos cannot resolve; i-- makes the next pass read the
	 * element shifted into index i.
	 */
	private static String checkExistingTag(ChannelConfig ch_config,boolean fix)
	{
		TvheadendInfos infos = TvheadendInfos.getInstance();
		StringBuilder stB = new StringBuilder();
		
		for (int i = 0 ;i < ch_config.tags.size(); i++)
		{
			String tag_str = ch_config.tags.get(i);
			
			if (infos.getTag(tag_str) == null)
			{
				System.out.println("Tag with UUID " + tag_str + " is missing [" + ch_config.configUUID + "]");
				
				stB.append("Tag with UUID " + tag_str + " is missing [" + ch_config.configUUID + "]");
				
				if (fix)
				{
					if (ch_config.tags.remove(i) != null)
					{
						System.out.println("Fix ");
					}
					else
					{
						System.out.println("failed to fix ");
					}
					i--; // stay on the same index after removal
				}
			}
		}
		
		return stB.toString();
	}
	
	/**
	 * Removes the tag from the config holding the service; the service stays linked to that config.
	 */
	private static void deleteServiceFromTag(String serviceUUID, String tagName)
	{
		System.out.println(" deleteServiceFromTag " + serviceUUID + " from tag " + tagName);
		TvheadendInfos infos = TvheadendInfos.getInstance();
		
		ChannelConfig ch_conf = infos.findChannel(serviceUUID);
		
		if (ch_conf != null)
		{
			Tag tag = infos.getTagByName(tagName);
			// remove returns false when the config lacks the tag, and then nothing is written or
			// fired.
			if (tag != null && ch_conf.tags.remove(tag.tagUUID))
			{	
				if (Utils.writeJsonToFile(new Gson().toJson(ch_conf),infos.parent_folder + ChannelsManager.CH_CONFIG_FOLDER + ch_conf.configUUID))
				{
					infos.fireChannelConfigChangedListener();

					System.out.println(serviceUUID + "  has been removed from tag " + tag.name);
				}	
			}
		}
	}


	/**
	 * Removes duplicates, writes the config pretty-printed to CH_CONFIG_FOLDER/<configUUID>, and
	 * only on success puts it in chConfigList under that key, which replaces an entry with the
	 * same key. The config's first service entry is then pointed back at this config.
	 */
	public static void addChannel(ChannelConfig chConfig) 
	{
		TvheadendInfos infos = TvheadendInfos.getInstance();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		checkUniqueTagAndService(chConfig,true);
		String json = gson.toJson(chConfig);
		if (Utils.writeJsonToFile(json,infos.parent_folder + ChannelsManager.CH_CONFIG_FOLDER + chConfig.configUUID))
		{
			infos.chConfigList.put(chConfig.configUUID,chConfig);
			
			if (infos.chConfigList.size() > 0)
			{
				// get(0) needs at least one service; the name-and-tag path always adds or keeps
				// its service before calling this.
				String servUUID = chConfig.services.get(0);
				
				if (servUUID != null)
				{
					TvheadendInfos.ServiceInner servIN = infos.serviceMap.get(servUUID);
					
					if (servIN != null)
					{
						servIN.chConf = chConfig;
					}
				}
			}
			infos.fireChannelConfigChangedListener();
		}
	}
}
