/*
 * Holds the shared UserActionTracker, created on this class's first initialization.
 */
package com.welvilio.action;

final class TrackerHolder {

    final static UserActionTracker instance = new UserActionTracker();

}
