/*
 * Holds the single ResourceRegistry, created when this class is first initialized.
 */
package com.welvilio.registry;

final class SingletonHolder {

    final static ResourceRegistry INSTANCE = new ResourceRegistry();

}
