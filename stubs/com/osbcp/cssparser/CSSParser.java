/*
 * Stand-in for the osbcp CSS parser (com.osbcp.cssparser), which no registry serves here: reads a
 * stylesheet into its rules, each with its selectors and its properties.
 */
package com.osbcp.cssparser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CSSParser {
    public static List<Rule> parse(String css) throws Exception {
        List<Rule> rules = new ArrayList<>();
        String text = css.replaceAll("(?s)/\\*.*?\\*/", "").trim();
        if (!text.isEmpty() && !text.endsWith("}")) {
            throw new Exception("Unclosed rule in stylesheet");
        }
        for (String block : text.split("}")) {
            if (block.trim().isEmpty()) {
                continue;
            }
            String[] parts = block.split("\\{");
            if (parts.length != 2 || parts[0].trim().isEmpty()) {
                throw new Exception("Can't read stylesheet rule: " + block.trim());
            }
            List<String> selectors = new ArrayList<>();
            for (String selector : parts[0].split(",")) {
                selectors.add(selector.trim());
            }
            // A repeated property name keeps only its last value in this map, where the real
            // parser lists every property value in order.
            Map<String, String> properties = new LinkedHashMap<>();
            for (String declaration : parts[1].split(";")) {
                if (declaration.trim().isEmpty()) {
                    continue;
                }
                int colon = declaration.indexOf(':');
                if (colon < 1) {
                    throw new Exception("Can't read stylesheet declaration: " + declaration.trim());
                }
                properties.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
            }
            rules.add(new Rule(selectors, properties));
        }
        return rules;
    }
}
