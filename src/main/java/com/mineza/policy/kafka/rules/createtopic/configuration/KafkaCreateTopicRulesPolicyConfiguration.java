/*
 * Holds the settings of a Kafka topic-creation rules policy, adding per-setting topic rules to the
 * shared Kafka rules configuration; Lombok generates the getters and setters.
 */
package com.mineza.policy.kafka.rules.createtopic.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mineza.policy.kafka.rules.shared.policy.KafkaRulesPolicyConfiguration;
import com.mineza.policy.kafka.rules.shared.rule.NumberRule;
import com.mineza.policy.kafka.rules.shared.rule.StringPatternRule;
import com.mineza.policy.kafka.rules.shared.rule.topic.CleanupPolicyRule;
import com.mineza.policy.kafka.rules.shared.rule.topic.CompressionTypeRule;

import io.gravitee.policy.api.PolicyConfiguration;

import lombok.Getter;
import lombok.Setter;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra settings still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class KafkaCreateTopicRulesPolicyConfiguration extends KafkaRulesPolicyConfiguration implements PolicyConfiguration {
    /**
     * Starts as true, so it stays on when the configuration omits the key.
     */
    private boolean preventAutoTopicCreation = true;
    private StringPatternRule topicNamePattern;
    private NumberRule<Integer> numPartitions;
    private NumberRule<Integer> replicationFactor;
    private NumberRule<Integer> minInsyncReplicas;
    /**
     * Typed Long rather than Integer, so millisecond bounds can exceed the int range.
     */
    private NumberRule<Long> retentionMs;
    private CompressionTypeRule compressionType;
    private CleanupPolicyRule cleanupPolicy;
    private NumberRule<Integer> segmentBytes;
    private NumberRule<Integer> maxMessageBytes;
}
