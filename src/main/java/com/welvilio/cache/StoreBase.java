/*
 * Empty base class extended by the package's queues and crash store; it adds no fields or methods.
 */
package com.welvilio.cache;

class StoreBase {
}
