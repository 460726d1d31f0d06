/*
 * Holds the shared InteractController, created when this class first loads.
 */
package com.welvilio.interact;

final class InteractControllerHolder
{
  static final InteractController instance = new InteractController((byte) 0);
}
