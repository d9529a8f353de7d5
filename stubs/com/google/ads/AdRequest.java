// Stand-in for the legacy ad SDK, which no registry serves: only the ErrorCode type that BasicActivity names.
package com.google.ads;

public class AdRequest {

	/**
	 * An empty enum in this stub; the SDK's ErrorCode declares constants.
	 */
	public enum ErrorCode {
	}
}
