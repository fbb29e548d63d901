package com.mineza.policy.kafka.rules.shared.rule.topic;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum CleanupPolicyValue {
    DELETE("delete"),
    COMPACT("compact"),
    COMPACT_DELETE("compact,delete");

    private final String kafkaConfigValue;

    public String toKafkaConfigValue() {
        return kafkaConfigValue;
    }

    /**
     * Reads a sent value without regard to order or spaces ("delete, compact" is COMPACT_DELETE);
     * null when it is none of Kafka's.
     */
    public static CleanupPolicyValue fromKafkaConfigValue(String value) {
        Set<String> parts = policies(value);
        return Arrays.stream(values()).filter(v -> policies(v.kafkaConfigValue).equals(parts)).findFirst().orElse(null);
    }

    private static Set<String> policies(String value) {
        return Arrays.stream(value.split(",")).map(String::trim).collect(Collectors.toSet());
    }
}
