/*
 * Callbacks naming which loaded data changed: tags, networks, muxes or channel configs.
 */
package com.sky.tvheadend_manager;

public interface TvheadenInfosChangeListener {

	void onTagChanged();

	void onNetworksChanged();

	void onMuxesChanged();
	
	void onChannelConfigChanged();

}
