package com.welvilio.core;

import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;

public abstract class AgentModule {
	public boolean enabled;
	public Logger log = null;
	public ModuleConfig config;

	/**
	 * <p>
	 * Stores the configuration for this module and takes the shared logger.
	 * </p>
	 * @param config - the configuration to assign
	 */
	public AgentModule(ModuleConfig config) {
		this.config = config;
		// Each module takes the shared logger delegate once; enabled is left at false here.
		log = LogManager.getDelegate();
	}

}
