package com.mineza.policy.kafka.rules.shared.policy;

import com.mineza.policy.kafka.rules.shared.rule.NumberRule;
import com.mineza.policy.kafka.rules.shared.rule.topic.AllowedValuesRule;
import com.mineza.policy.kafka.rules.shared.rule.topic.CleanupPolicyRule;
import com.mineza.policy.kafka.rules.shared.rule.topic.CleanupPolicyValue;
import com.mineza.policy.kafka.rules.shared.rule.topic.CompressionTypeRule;
import com.mineza.policy.kafka.rules.shared.rule.topic.CompressionTypeValue;
import com.mineza.policy.kafka.rules.shared.validation.RuleViolation;
import com.mineza.policy.kafka.rules.shared.validation.ValidationResult;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.kafka.common.Uuid;

/**
 * Base of the Kafka rules policies: the topic scope and the rule validators. Each validator adds
 * a RuleViolation and returns the rule when the configured rule is broken, and returns null when
 * the rule is not configured or holds.
 */
public abstract class AbstractKafkaRulesPolicy {

    protected final TopicScopeFilter topicScopeFilter;

    protected AbstractKafkaRulesPolicy(List<String> topicPatterns) {
        this.topicScopeFilter = new TopicScopeFilter(
                topicPatterns == null ? List.of() : topicPatterns.stream().map(Pattern::compile).toList());
    }

    protected <T extends Number & Comparable<T>> NumberRule<T> validateNumberField(String fieldName,
            NumberRule<T> rule, T actual, ValidationResult result) {
        if (rule == null || rule.isValid(actual)) {
            return null;
        }
        result.add(new RuleViolation(rule.getAction(),
                fieldName + "=" + actual + " is not " + rule.getOperator() + " " + rule.getThreshold()));
        return rule;
    }

    // A key that the client did not send is skipped.
    protected <T extends Number & Comparable<T>> NumberRule<T> validateNumberConfig(String configKey,
            NumberRule<T> rule, Function<String, T> parser, Map<String, String> configs, ValidationResult result) {
        String rawValue = configs.get(configKey);
        if (rule == null || rawValue == null) {
            return null;
        }
        return validateNumberField(configKey, rule, parser.apply(rawValue), result);
    }

    protected CompressionTypeRule validateCompressionType(CompressionTypeRule rule, Map<String, String> configs,
            ValidationResult result) {
        return validateAllowedValue("compression.type", rule, CompressionTypeValue::fromKafkaConfigValue, configs,
                result);
    }

    protected CleanupPolicyRule validateCleanupPolicy(CleanupPolicyRule rule, Map<String, String> configs,
            ValidationResult result) {
        return validateAllowedValue("cleanup.policy", rule, CleanupPolicyValue::fromKafkaConfigValue, configs,
                result);
    }

    // A value that is missing or is none of Kafka's breaks the rule, so that an OVERRIDE adds the key.
    private <E extends Enum<E>, R extends AllowedValuesRule<E>> R validateAllowedValue(String configKey, R rule,
            Function<String, E> parser, Map<String, String> configs, ValidationResult result) {
        if (rule == null) {
            return null;
        }
        String rawValue = configs.get(configKey);
        if (rule.isValid(rawValue != null ? parser.apply(rawValue) : null)) {
            return null;
        }
        result.add(new RuleViolation(rule.getAction(),
                configKey + "=" + rawValue + " is not one of " + rule.getAllowedValues()));
        return rule;
    }

    /**
     * Selects the topics the rules apply to: the whole name must match one of the patterns.
     */
    protected record TopicScopeFilter(List<Pattern> patterns) {

        public boolean isEmpty() {
            return patterns.isEmpty();
        }

        public boolean matches(Uuid topicId, String name, KafkaExecutionContext ctx) {
            return patterns.stream().anyMatch(p -> p.matcher(name).matches());
        }
    }
}
