/*
 * Contract for building a rule-engine node from its configuration map.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;

import java.util.Map;

public interface INodeFactory {

    AbsNode create(Map<String, Object> ruleEngineNodeMap);

}
