package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the push service's alias callback (the real SDK is served by no registry here).
 */
public interface TagAliasCallback {
	void gotResult(int status, String alias, Set<String> tags);
}
