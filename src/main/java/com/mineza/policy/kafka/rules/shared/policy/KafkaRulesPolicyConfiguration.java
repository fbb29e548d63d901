package com.mineza.policy.kafka.rules.shared.policy;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KafkaRulesPolicyConfiguration {
    /**
     * Regexes that select the topics the rules apply to; with none, every topic is in scope.
     */
    private List<String> topicPatterns;
}
