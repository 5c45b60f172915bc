/*
 * Stand-in for the AdMob SDK (com.google.ads), an ad service that is not part of this project:
 * a request that only collects the test devices it is given.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * Holds fewer error codes than the SDK's enum.
	 */
	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR
	}

	private final Set<String> testDevices = new HashSet<String>();

	public void addTestDevice(String device) {
		testDevices.add(device);
	}
}
