package com.sky.tvheadend_manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class TvheadendFormatter {

	//return json serviceinfo muxes chainsconfig and tag with pretty-printed json
public static String serviceInfoToJson(Muxes.ServiceInfo serv){
	ArrayList<Tag> tags=new ArrayList<Tag>();
	Gson gson = new GsonBuilder().setPrettyPrinting().create();
	String json = gson.toJson(serv);

	 TvheadendInfos infos=TvheadendInfos.getInstance();
	 String json_muxes=gson.toJson(infos.getMux(serv.serviceUUID));
	 ChannelConfig ch_config=infos.findChannel(serv.serviceUUID);
	 
	 if(ch_config!=null){
	 //tags info
	 String json_ch=gson.toJson(ch_config);
	 for (String tagUUID : ch_config.tags) {
		 // Each getTag result is added as is. If it returns null, that entry is written as null in
		 // the tags array.
		 tags.add(infos.getTag(tagUUID));
	}
	 String json_tags=gson.toJson(tags);
	 
	 //complet json return
	return json+json_muxes+json_ch+json_tags;
	 }
	//little json return 
	 return json+json_muxes;
	}

	

}
