/*
 * Marker event with no fields, posted on EventBus when an ad flow ends.
 */
package com.pridenor.minimalist.scanning.ad;

public class AdCloseEvent {
}
