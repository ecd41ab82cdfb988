/*
 * Declares an empty public class with no fields or methods.
 */
package com.valmerel.phonegap.taokewang;

public class UpdateService {
}
