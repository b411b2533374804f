package com.yahoo.syrenia.yca;

/** Used by a senior YCA client to determine if certain appids should be trusted. */
public interface TrustedRouterCallback extends syrenia.security.yca.TrustedRouterCallback {

    /** Verify an appid for trust
     * @param appid an application ID
     * @return {@code true} if the application ID is present in the list of trusted appids
     */
    @Override
    public boolean isTrusted(String appid);

}
