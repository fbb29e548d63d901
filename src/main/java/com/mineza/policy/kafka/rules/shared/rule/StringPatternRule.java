/*
 * Regex rule on a string: isValid compiles pattern on each call and needs the whole value to
 * match, so Bad_Name fails [a-z.-]+.
 */
package com.mineza.policy.kafka.rules.shared.rule;

import com.mineza.policy.kafka.rules.shared.validation.RuleAction;

import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StringPatternRule {
    private RuleAction action;
    private String pattern;

    /**
     * The whole value must match the pattern.
     */
    public boolean isValid(String value) {
        return Pattern.matches(pattern, value);
    }
}
