/*
 * Declares an empty type with no fields or methods.
 */
package com.pridenor.minimalist.scanning.loginAndVip.model;

public class UserEvent {
}
