/*
 * Stand-in for the osbcp CSS parser's Rule: the selectors of a stylesheet rule and its properties.
 */
package com.osbcp.cssparser;

import java.util.List;
import java.util.Map;

public class Rule {
    private final List<String> selectors;
    private final Map<String, String> properties;

    Rule(List<String> selectors, Map<String, String> properties) {
        this.selectors = selectors;
        this.properties = properties;
    }

    public List<String> getSelectors() {
        return selectors;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
