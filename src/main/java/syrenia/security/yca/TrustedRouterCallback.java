package syrenia.security.yca;

/**
 * Decides whether an app id in a cert chain is a router to look past when choosing the client
 * identity.
 */
public interface TrustedRouterCallback {

	/**
	 * If the passed appId should be used as the identity of the client the callback return false, otherwise return true
	 *
	 * @param appId Appid from the passed certificate
	 */
	public boolean isTrusted(String appId);
}
