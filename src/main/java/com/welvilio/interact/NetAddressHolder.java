/*
 * Holds the shared NetAddressWorker, whose thread starts when this class first loads.
 */
package com.welvilio.interact;

final class NetAddressHolder
{
  static final NetAddressWorker instance = new NetAddressWorker((byte) 0);
}
