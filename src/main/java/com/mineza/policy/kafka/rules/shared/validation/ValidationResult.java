/*
 * Accumulates RuleViolations in a mutable list; hasForbid tells whether any of them should reject
 * the request.
 */
package com.mineza.policy.kafka.rules.shared.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the violations of every topic of one request.
 */
public record ValidationResult(List<RuleViolation> violations) {

    /**
     * A fresh ArrayList, so add can append.
     */
    public ValidationResult() {
        this(new ArrayList<>());
    }

    public void add(RuleViolation violation) {
        violations.add(violation);
    }

    public boolean hasForbid() {
        return violations.stream().anyMatch(v -> v.action() == RuleAction.FORBID);
    }
}
