/*
 * Stand-in for the JPush SDK: the answer to setting an alias and tags (0 means success).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
