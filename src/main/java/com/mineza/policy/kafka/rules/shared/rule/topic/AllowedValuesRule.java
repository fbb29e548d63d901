package com.mineza.policy.kafka.rules.shared.rule.topic;

import com.mineza.policy.kafka.rules.shared.validation.RuleAction;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A topic config rule that holds when the sent value is one of the allowed values.
 */
@Getter
@Setter
public abstract class AllowedValuesRule<E extends Enum<E>> {
    private RuleAction action;
    private List<E> allowedValues;
    private E overrideValue;

    /**
     * A value that is missing or unknown (null) breaks the rule.
     */
    public boolean isValid(E value) {
        return value != null && allowedValues.contains(value);
    }
}
