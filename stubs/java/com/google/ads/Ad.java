/*
 * Stand-in for the AdMob SDK (com.google.ads), an ad service that is not part of this project.
 */
package com.google.ads;

public interface Ad {
}
