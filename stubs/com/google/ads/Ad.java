// Stand-in for the legacy ad SDK, which no registry serves: only the type that BasicActivity names. No ad is shown.
package com.google.ads;

public interface Ad {
}
