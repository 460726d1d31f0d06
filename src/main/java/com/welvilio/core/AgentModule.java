package com.welvilio.core;

import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;
import com.welvilio.task.Scheduler;

public abstract class AgentModule {
	public boolean enabled;
	public Logger log = null;
	public AgentImpl agent;
	/**
	 * Set once a module's collecting has started; start calls after that do nothing.
	 */
	public boolean collectorStarted;
	/**
	 * Told when the module received data that should be sent at once.
	 */
	public Scheduler listener;

	/**
	 * <p>
	 * Stores the agent core this module belongs to and takes the shared logger.
	 * </p>
	 * @param agent - the agent core
	 */
	public AgentModule(AgentImpl agent) {
		this.agent = agent;
		// Each module takes the shared logger delegate once; enabled is left at false here.
		log = LogManager.getDelegate();
	}

	/**
	 * Starts a module that watches the app; a module without a monitor has nothing to start.
	 */
	public boolean startMonitoring() {
		return false;
	}

	public boolean stopMonitoring() {
		return false;
	}
}
