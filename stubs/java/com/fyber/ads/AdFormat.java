// Stand-in for the Fyber SDK's AdFormat: the kind of ad a callback reports (no kind is reported here).
package com.fyber.ads;

public enum AdFormat {
}
