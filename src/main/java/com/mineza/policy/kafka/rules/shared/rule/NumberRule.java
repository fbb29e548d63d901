/*
 * Threshold rule on a number, carrying the action and overrideValue the policy applies when
 * isValid fails.
 */
package com.mineza.policy.kafka.rules.shared.rule;

import com.mineza.policy.kafka.rules.shared.validation.RuleAction;

import java.util.function.IntPredicate;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@Setter
public class NumberRule<T extends Number & Comparable<T>> {
    private RuleAction action;
    private Operator operator;
    private T threshold;
    private T overrideValue;

    /**
     * The value must stand in the operator's relation to the threshold, e.g. value GTE threshold.
     */
    public boolean isValid(T value) {
        // Only the sign of compareTo reaches the operator: value 2 against threshold 3 gives a
        // negative result, so GTE fails and LT holds.
        return operator.test.test(value.compareTo(threshold));
    }

    @RequiredArgsConstructor
    public enum Operator {
        LT(c -> c < 0),
        LTE(c -> c <= 0),
        EQ(c -> c == 0),
        GTE(c -> c >= 0),
        GT(c -> c > 0);

        private final IntPredicate test;
    }
}
