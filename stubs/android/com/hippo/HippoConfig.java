// Stand-in for the Hippo support chat SDK, which no registry serves: a plain stand-in of the chat
// service. It remembers the user that initHippoConfig names, and showConversations opens
// ConversationsActivity, which says that the chat service isn't available in this build.
package com.hippo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class HippoConfig {

    private static HippoConfig instance;

    /**
     * The user who chats: the full name, or the unique key when no name was given.
     */
    private String user;

    public static HippoConfig getInstance() {
        if (instance == null) {
            instance = new HippoConfig();
        }
        return instance;
    }

    public static void initHippoConfig(Activity activity, String appKey, String userUniqueKey, String fullName,
                                       String email, String phone) {
        getInstance().user = fullName == null || fullName.isEmpty() ? userUniqueKey : fullName;
    }

    /**
     * Forgets the user, as on logout.
     */
    public static void clearHippoData(Context context) {
        instance = null;
    }

    public void showConversations(Activity activity, String title) {
        activity.startActivity(new Intent(activity, ConversationsActivity.class)
                .putExtra(ConversationsActivity.EXTRA_TITLE, title)
                .putExtra(ConversationsActivity.EXTRA_USER, user));
    }
}
