/*
 * Holds the one shared NetBackupManager, created when this class first loads.
 */
package com.welvilio.agent.android.net.backup;

final class InstanceHolder {
	static final NetBackupManager instance = new NetBackupManager();
}
