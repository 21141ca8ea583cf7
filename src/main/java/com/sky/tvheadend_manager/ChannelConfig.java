/*
 * Holds one channel configuration in the shape Gson writes to and reads from its JSON file:
 * settings plus lists of service UUIDs and tag UUIDs. Identity rests only on configUUID, which is
 * transient and so stays out of the JSON. append merges another config's lists into this one
 * without duplicates.
 */
package com.sky.tvheadend_manager;

import java.util.ArrayList;
import java.util.Objects;

public class ChannelConfig 
{
	boolean autoname;
	String name;
	int number;
	boolean enabled;
	boolean epgauto;
	int dvr_pre_time;
	int dvr_pst_time;
	int epg_running;
	ArrayList<String> services;
	ArrayList<String> tags;
	String bouquet;
	String uuid;
	/**
	 * Gson skips transient fields, so this key is never part of the JSON; ChannelsManager uses it
	 * as the file name under the config folder and as the key in the config map.
	 */
	transient String configUUID;
	
	public ChannelConfig()
	{
		services = new ArrayList<String>();
		tags = new ArrayList<String>();
	}
	

	public boolean isEnabled()
	{
	    return enabled;
	}


	public int getNumber() 
	{
		return number;
	}
	public void setNumber(int number) 
	{
		this.number = number;
	}
	public boolean isEpgauto() 
	{
		return epgauto;
	}
	public int getDvr_pre_time() 
	{
		return dvr_pre_time;
	}
	public int getDvr_pst_time()
	{
		return dvr_pst_time;
	}
	public int getEpg_running()
	{
		return epg_running;
	}
	public ArrayList<String> getServices() 
	{
		return services;
	}
	public ArrayList<String> getTags() 
	{
		return tags;
	}
	public String getBouquet() 
	{
		return bouquet;
	}

	public String getConfigUUID()
	{
		return configUUID;
	}


	public String getUUID()
	{
		return uuid;
	}

	/**
	 * Compares configUUID alone, in line with hashCode, so two configs with the same key are equal
	 * whatever their services, tags or settings.
	 */
	public boolean equals(Object obj) 
	{
		if (obj instanceof ChannelConfig)
      	{
			ChannelConfig obj_ch_config = (ChannelConfig) obj;
			return obj_ch_config.configUUID.equals(this.configUUID);
      	}
      
		return false;
	}


	public int hashCode()
	{
		return Objects.hashCode(configUUID);
	}


	/**
	 * Adds each service and tag of chConfig that this config lacks, keeping the existing order and
	 * adding new entries at the end; chConfig itself is left as it was. Example: services [a,b]
	 * appended with [b,c] give [a,b,c].
	 */
	public ChannelConfig append(ChannelConfig chConfig) 
	{
		for (String servUUID : chConfig.services)
		{
			if (!this.services.contains(servUUID))
			{
				this.services.add(servUUID);
			}
		}
		
		for (String tagUUID : chConfig.tags)
		{
			if (!this.tags.contains(tagUUID))
			{
				this.tags.add(tagUUID);
			}
		}
		
		return this;
	}


	@Override
	public String toString() 
	{
		StringBuilder strB = new StringBuilder();
		
		strB.append(configUUID + " - " + uuid + "\n");
		strB.append("services : ");
		for (String str :  services)
		{
			strB.append(str);
			strB.append(",");
		}
		strB.append("\n");
		
		strB.append("tags : ");
		for (String str :  tags)
		{
			strB.append(str);
			strB.append(",");
		}
		strB.append("\n");
			
		return strB.toString();
	}

}
