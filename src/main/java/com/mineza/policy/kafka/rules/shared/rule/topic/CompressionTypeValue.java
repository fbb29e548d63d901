package com.mineza.policy.kafka.rules.shared.rule.topic;

import java.util.Arrays;

/**
 * Kafka's compression.type values; the config value is the lower-case name.
 */
public enum CompressionTypeValue {
    UNCOMPRESSED,
    ZSTD,
    LZ4,
    SNAPPY,
    GZIP,
    PRODUCER;

    /**
     * Null when the value is not one of Kafka's.
     */
    public static CompressionTypeValue fromKafkaConfigValue(String value) {
        return Arrays.stream(values()).filter(v -> v.name().toLowerCase().equals(value)).findFirst().orElse(null);
    }
}
