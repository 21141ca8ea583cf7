/*
 * Holds one mux record as a tree of inner classes. A Muxes carries its uuid and a Config of tuning
 * values. The Config owns a Service whose list holds ServiceInfo entries, and each ServiceInfo
 * lists its Stream entries with their CAID pairs. The nested classes are non-static inner classes,
 * so each instance needs an enclosing Muxes, which newService and newServiceInfo supply. Most
 * fields have package access and no setters.
 */
package com.sky.tvheadend_manager;

import java.util.ArrayList;

public class Muxes {
	Config config;
	String muxUUID;

    public Config getConfig() {
        return config;
    }

    public class Config {
	String delsys;
	int frequency;
	int symbolrate;
	String constellation;
	String fec;
	int enabled;
	int epg;
	int onid;
	int tsid;
	int scan_result;
	boolean tsid_zero;
	int pmt_06_ac3;
	boolean eit_tsid_nocheck;

	Service service;

	public int getFrequency() {
		return frequency;
	}

	public String getDelSys() {
		return delsys;
	}

    public Service getService() {
        return service;
    }
	
}

	public class Service {
		/**
		 * Starts empty, and the getter returns this same list, so callers that add to it change
		 * the Service itself.
		 */
		ArrayList<ServiceInfo> serviceInfo = new ArrayList<Muxes.ServiceInfo>();

		public ArrayList<ServiceInfo> getServiceInfo() {
			return serviceInfo;
		}

		public Service() {
		}
	}

	public class ServiceInfo {
		int sid;
		int lcn;
		int lcn_minor;
		int lcn2;
		int srcid;
		String svcname;
		String provider;
		int dvb_servicetype;
		boolean dvb_ignore_eit;
		int prefcapid;
		int prefcapid_lock;
		int force_caid;
		long created;
		long last_seen;
		boolean enabled;
		int auto;
		int priority;
		int s_type_user;
		int pcr;
		int pmt;
		ArrayList<Stream> stream = new ArrayList<Stream>();
		String serviceUUID;
		

		public String getSvcname() {
			return svcname;
		}

		public String getServiceUUID() {
		   return serviceUUID;	
		}
		
		public ServiceInfo() {
			

		}

		@Override
		public String toString() {
			// Gives for example "TF1 [abc] "; a null name or uuid prints as the text null.
			return svcname + " ["+serviceUUID+"] ";
		}
	}

	class Stream {
		int pid;
		String type;
		int position;
		String language;
		int audio_type;
		int compositionid;
		int ancillartyid;
		ArrayList<CAID> caidlist=new ArrayList<Muxes.CAID>();
		int parentpid;
		int width;
		int height;
		int duration;
		
		
	}
	class CAID
	{
		int caid;
		int providerid;
	}
	public Service newService() {
		return new Service();
	}

	public ServiceInfo newServiceInfo() {
		return new ServiceInfo();
	}


}
