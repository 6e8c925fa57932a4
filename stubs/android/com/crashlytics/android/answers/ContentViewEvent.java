/* Stand-in for Crashlytics Answers (see Answers). */
package com.crashlytics.android.answers;

/**
 * Keeps name and id only; the library also has putContentType.
 */
public class ContentViewEvent {
    private String contentName;
    private String contentId;

    public ContentViewEvent putContentName(String name) {
        contentName = name;
        return this;
    }

    public ContentViewEvent putContentId(String id) {
        contentId = id;
        return this;
    }

    @Override
    public String toString() {
        return contentName + (contentId != null ? " (" + contentId + ")" : "");
    }
}
