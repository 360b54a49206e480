/*
 * Empty utility class that declares no fields or methods.
 */
package com.elnolin.serveddesk.utils;

public class AnimationUtils {
}
