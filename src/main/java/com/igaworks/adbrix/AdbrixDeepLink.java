/*
 * Immutable pair of an ABDeepLinkResult and a deep link string, passed to deferred deep link
 * listeners. toString renders both as JSON-like text, using the result's enum name.
 */
package com.igaworks.adbrix;

import com.igaworks.adbrix.constants.ABDeepLinkResult;

public class AdbrixDeepLink {

    private final ABDeepLinkResult result;
    private final String deepLink;

    public AdbrixDeepLink(ABDeepLinkResult inputResult, String inputDeepLink) {
        result = inputResult;
        deepLink = inputDeepLink;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public ABDeepLinkResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Built by string concatenation, so a null deepLink prints as null inside the quotes.
        return "{\n" +
                "  \"result\": \"" + result.name() + "\",\n" +
                "  \"deepLink\": \"" + deepLink + "\"\n" +
                "}";
    }
}
