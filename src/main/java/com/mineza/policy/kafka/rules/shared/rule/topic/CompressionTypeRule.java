/*
 * Allowed-values rule over compression.type, read as CompressionTypeValue.
 */
package com.mineza.policy.kafka.rules.shared.rule.topic;

public class CompressionTypeRule extends AllowedValuesRule<CompressionTypeValue> {}
