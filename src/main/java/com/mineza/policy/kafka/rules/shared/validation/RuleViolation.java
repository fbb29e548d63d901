/*
 * One broken rule: the action to take and its readable message.
 */
package com.mineza.policy.kafka.rules.shared.validation;

public record RuleViolation(RuleAction action, String message) {}
