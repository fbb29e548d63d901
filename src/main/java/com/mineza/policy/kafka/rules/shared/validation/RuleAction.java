package com.mineza.policy.kafka.rules.shared.validation;

/**
 * What happens when a rule is broken: OVERRIDE rewrites the field, FORBID rejects the whole
 * request, LOG only emits a log line.
 */
public enum RuleAction {
    OVERRIDE,
    FORBID,
    LOG
}
