/*
 * Allowed-values rule over cleanup.policy, read as CleanupPolicyValue.
 */
package com.mineza.policy.kafka.rules.shared.rule.topic;

public class CleanupPolicyRule extends AllowedValuesRule<CleanupPolicyValue> {}
