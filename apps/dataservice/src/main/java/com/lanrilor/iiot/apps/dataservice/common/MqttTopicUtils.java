/*
 * Tests whether a published topic matches an MQTT-style subscription filter, where + matches
 * exactly one level and # matches the remaining levels, including none, but only as the last
 * level.
 */
package com.lanrilor.iiot.apps.dataservice.common;

public class MqttTopicUtils {

    /**
     * Identical strings match at once, wildcards or not. Levels come from split on /, which drops
     * trailing empty strings, so a/b/ and a/b give the same levels.
     */
    public static boolean isMatched(String subscriptionTopic, String currTopic) {
        // 检查精确匹配
        if (subscriptionTopic.equals(currTopic)) {
            return true;
        }
        // 分割主题
        String[] subscriptionTopicLevels = subscriptionTopic.split("/");
        String[] publishedTopicLevels = currTopic.split("/");
        // 匹配主题
        return matchTopics(subscriptionTopicLevels, publishedTopicLevels);
    }

    /**
     * Walks the filter level by level. Examples: a/+/c matches a/b/c; a/# matches a/b/c and also a
     * alone; a/b does not match a/b/c, because the loop ends with topic levels left over and the
     * final length check fails; a/#/c never matches, because # is not last.
     */
    private static boolean matchTopics(String[] subscriptionTopicLevels, String[] publishedTopicLevels) {
        for (int i = 0; i < subscriptionTopicLevels.length; i++) {
            String subscriptionLevel = subscriptionTopicLevels[i];

            if (i < publishedTopicLevels.length) {
                String publishedLevel = publishedTopicLevels[i];

                if (subscriptionLevel.equals("#")) {
                    // 如果遇到多级通配符'#'，则所有后续级别都匹配
                    return i == subscriptionTopicLevels.length - 1;
                } else if (!subscriptionLevel.equals("+") && !subscriptionLevel.equals(publishedLevel)) {
                    // 如果当前级别不是'+'且不匹配，则匹配失败
                    return false;
                }
            } else {
                // 如果发布的主题级别少于订阅的级别，则不匹配
                if (subscriptionLevel.equals("#")) {
                    // 如果订阅主题以'#'结尾，则可以匹配
                    return i == subscriptionTopicLevels.length - 1;
                }
                return false;
            }
        }
        // 如果所有级别都匹配，则匹配成功
        return subscriptionTopicLevels.length == publishedTopicLevels.length || subscriptionTopicLevels[subscriptionTopicLevels.length - 1].equals("#");
    }


}
