/*
 * Screens Kafka CreateTopics requests against configured topic rules and, when enabled, clears
 * allowAutoTopicCreation on Metadata requests that touch the topic scope. onRequest picks a branch
 * from the request's API key. For CreateTopics, the scoped topics are validated first into one
 * shared ValidationResult plus a list of matched rules per topic; actions are applied only after
 * the whole request has been checked. Each topic's configs are copied once into a map that
 * setConfig keeps in step with the outgoing request. The scope filter is the inherited
 * topicScopeFilter, built by the superclass from the configured topic patterns.
 */
package com.mineza.policy.kafka.rules.createtopic;

import com.mineza.policy.kafka.rules.createtopic.configuration.KafkaCreateTopicRulesPolicyConfiguration;
import com.mineza.policy.kafka.rules.shared.enforcement.PolicyViolationResponses;
import com.mineza.policy.kafka.rules.shared.policy.AbstractKafkaRulesPolicy;
import com.mineza.policy.kafka.rules.shared.rule.NumberRule;
import com.mineza.policy.kafka.rules.shared.rule.StringPatternRule;
import com.mineza.policy.kafka.rules.shared.rule.topic.CleanupPolicyRule;
import com.mineza.policy.kafka.rules.shared.rule.topic.CompressionTypeRule;
import com.mineza.policy.kafka.rules.shared.validation.RuleAction;
import com.mineza.policy.kafka.rules.shared.validation.RuleViolation;
import com.mineza.policy.kafka.rules.shared.validation.ValidationResult;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopic;
import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopicConfig;
import org.apache.kafka.common.message.MetadataRequestData.MetadataRequestTopic;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.CreateTopicsRequest;
import org.apache.kafka.common.requests.MetadataRequest;

/**
 * Gravitee APIM Kafka policy that enforces rules on {@code CreateTopicsRequest}.
 *
 * Each rule may independently fire different actions:
 *   OVERRIDE — rewrite the field in the outgoing request.
 *   FORBID   — entire request rejected before it reaches the broker.
 *   LOG      — emit a structured log line; topic is unchanged.
 *
 * Evaluation pipeline (onRequest):
 *   1. Scope filter     — skip topics that do not match the configured topic patterns.
 *   2. Validate         — for each scoped topic evaluate all configured rules and
 *                         collect violations in a ValidationResult.
 *   3. FORBID check     — if any rule fired FORBID, interrupt with the violations and stop.
 *   4. Apply actions    — for every matched rule on every topic apply its action
 *                         (OVERRIDE / LOG).
 *   5. Mutate context   — notifyChange() is called once if any OVERRIDE fired.
 *
 * When auto topic creation prevention is enabled, Metadata requests touching the scope
 * have allowAutoTopicCreation cleared.
 */
@Slf4j
public class KafkaCreateTopicRulesPolicy extends AbstractKafkaRulesPolicy
        implements KafkaPolicy {

    /**
     * These two names label request fields rather than topic config entries. They appear in log
     * lines and violation messages, and they are also the switch labels in applyNumberFieldAction
     * that pick the setter, so the constants and those cases must stay in step.
     */
    private static final String TOPIC_NUM_PARTITIONS = "num.partitions";
    private static final String TOPIC_REPLICATION_FACTOR = "replication.factor";

    /**
     * Matches a single CR or LF. Client-supplied config values are run through it, with each match
     * replaced by "_", before they are logged.
     */
    private static final Pattern NEWLINE = Pattern.compile("[\\r\\n]");

    /**
     * Never null once constructed, so later code calls its getters without null checks.
     */
    private final KafkaCreateTopicRulesPolicyConfiguration configuration;

    /**
     * A null configuration gives the superclass null topic patterns and replaces this field with a
     * default-constructed configuration.
     */
    public KafkaCreateTopicRulesPolicy(KafkaCreateTopicRulesPolicyConfiguration configuration) {
        super(configuration != null ? configuration.getTopicPatterns() : null);
        this.configuration = configuration != null ? configuration : new KafkaCreateTopicRulesPolicyConfiguration();
    }

    @Override
    public String id() {
        return "kafka-create-topic-rules";
    }

    @Override
    public Completable onRequest(KafkaExecutionContext ctx) {
        // Defer so that if validation throws synchronously the error is propagated
        // through the Completable chain instead of throwing out of onRequest.
        return Completable.defer(() -> {
            // The API key of the underlying Kafka request picks the branch. Every other key, and
            // Metadata when prevention is off, passes through with an already completed
            // Completable.
            ApiKeys apiKey = ctx.request().delegate().apiKey();
            if (apiKey == ApiKeys.CREATE_TOPICS) {
                return onCreateTopics(ctx);
            }
            if (apiKey == ApiKeys.METADATA && configuration.isPreventAutoTopicCreation()) {
                return onMetadata(ctx);
            }
            return Completable.complete();
        });
    }

    // -------------------------------------------------------------------------
    // Pipeline steps
    // -------------------------------------------------------------------------

    private Completable onCreateTopics(KafkaExecutionContext ctx) {
        // The cast relies on onRequest routing only CREATE_TOPICS requests here.
        CreateTopicsRequest request = (CreateTopicsRequest) ctx.request().delegate();
        List<CreatableTopic> scopedTopics = scopedTopics(request, ctx);
        // Out-of-scope topics are never validated or changed. When none of the topics is in scope,
        // the request continues untouched.
        if (scopedTopics.isEmpty()) {
            log.debug("No topic matched topic patterns — skipping policy");
            return Completable.complete();
        }

        // Every scoped topic is validated before any action runs, so a FORBID on a later topic
        // blocks the request before an OVERRIDE on an earlier topic has changed anything.
        ValidatedTopics validated = validate(scopedTopics);

        if (validated.result().hasForbid()) {
            // The violation list handed over is the full shared result, not only the FORBID
            // entries, because validateTopicName, for one, records a violation whatever the rule's
            // action.
            return ctx.interruptWith(PolicyViolationResponses.fromRequest(request, validated.result().violations()));
        }

        return applyNonBlockingActions(validated, ctx);
    }

    // Mutates allowAutoTopicCreation=false so the broker cannot auto-create topics as a side
    // effect of the metadata request, independently of client configuration.
    private Completable onMetadata(KafkaExecutionContext ctx) {
        MetadataRequest request = (MetadataRequest) ctx.request().delegate();
        if (!request.allowAutoTopicCreation()) {
            // already false — nothing to do
            return Completable.complete();
        }

        // With patterns configured, a request naming only out-of-scope topics keeps its flag set.
        if (!metadataRequestTouchesScope(request, ctx)) {
            return Completable.complete();
        }

        // The flag is changed on the request data in place, and notifyChange then marks the
        // request as modified, the same way the OVERRIDE path does.
        request.data().setAllowAutoTopicCreation(false);
        ctx.request().notifyChange();
        log.debug("Cleared allowAutoTopicCreation on Metadata request to prevent broker-side auto topic creation");
        return Completable.complete();
    }

    private boolean metadataRequestTouchesScope(MetadataRequest request, KafkaExecutionContext ctx) {
        if (topicScopeFilter.isEmpty()) {
            // no topic patterns configured — policy applies to all metadata requests
            return true;
        }
        List<MetadataRequestTopic> topics = request.data().topics();
        if (topics == null || topics.isEmpty()) {
            // no topic names requested — nothing to match against the scope
            return false;
        }
        return topics.stream().anyMatch(t -> {
            String name = t.name();
            // A topic given only by id has no name to test against the name-based scope, so it
            // never counts as touching it.
            if (name == null || name.isEmpty()) {
                return false;
            }
            // A missing id is replaced by ZERO_UUID, so matches always receives a non-null id.
            Uuid id = t.topicId() != null ? t.topicId() : Uuid.ZERO_UUID;
            return topicScopeFilter.matches(id, name, ctx);
        });
    }

    private List<CreatableTopic> scopedTopics(CreateTopicsRequest request, KafkaExecutionContext ctx) {
        // With no patterns, every topic is in scope. CreatableTopic has no topic id, so ZERO_UUID
        // is passed alongside the name.
        return request.data().topics().stream()
                .filter(topic -> topicScopeFilter.isEmpty()
                        || topicScopeFilter.matches(Uuid.ZERO_UUID, topic.name(), ctx))
                .toList();
    }

    /**
     * One ValidationResult gathers violations across all topics. Topics with no matched rule come
     * back null and are dropped, so matchedList holds only topics that have an action to apply.
     * configsAsMap is built once per topic, and that same map is later reused and updated by
     * setConfig.
     */
    private ValidatedTopics validate(List<CreatableTopic> topics) {
        ValidationResult result = new ValidationResult();
        List<MatchedTopicRules> matchedList = topics.stream()
                .map(topic -> validateTopic(topic, configsAsMap(topic), result))
                .filter(Objects::nonNull)
                .toList();
        return new ValidatedTopics(result, matchedList);
    }

    private MatchedTopicRules validateTopic(CreatableTopic topic, Map<String, String> configs,
            ValidationResult result) {
        // The order of insertion is the order in which actions run later: name, partitions,
        // replication factor, the four numeric configs, compression, then cleanup policy.
        List<MatchedRule> matched = new ArrayList<>();

        StringPatternRule matchedName = validateTopicName(topic.name(), result);
        if (matchedName != null) {
            matched.add(new MatchedTopicName(matchedName));
        }
        addNumberField(matched, TOPIC_NUM_PARTITIONS, configuration.getNumPartitions(),
                topic.numPartitions(), result);
        addNumberField(matched, TOPIC_REPLICATION_FACTOR, configuration.getReplicationFactor(),
                (int) topic.replicationFactor(), result);

        // Each config key gets a parser for its own numeric type. retention.ms is parsed as a Long
        // because millisecond values can exceed the int range.
        addNumberConfig(matched, "min.insync.replicas", configuration.getMinInsyncReplicas(), Integer::parseInt,
                configs, result);
        addNumberConfig(matched, "retention.ms", configuration.getRetentionMs(), Long::parseLong, configs, result);
        addNumberConfig(matched, "segment.bytes", configuration.getSegmentBytes(), Integer::parseInt, configs, result);
        addNumberConfig(matched, "max.message.bytes", configuration.getMaxMessageBytes(), Integer::parseInt, configs,
                result);

        CompressionTypeRule matchedCompression = validateCompressionType(configuration.getCompressionType(), configs, result);
        if (matchedCompression != null) {
            matched.add(new MatchedCompressionConfig(matchedCompression));
        }

        CleanupPolicyRule matchedCleanup = validateCleanupPolicy(configuration.getCleanupPolicy(), configs, result);
        if (matchedCleanup != null) {
            matched.add(new MatchedCleanupConfig(matchedCleanup));
        }

        // Null tells validate that this topic needs no action.
        if (matched.isEmpty()) {
            return null;
        }

        return new MatchedTopicRules(topic, configs, matched);
    }

    // Records the rule when the request field violates it.
    private <T extends Number & Comparable<T>> void addNumberField(List<MatchedRule> matched, String fieldName,
            NumberRule<T> rule, T actual, ValidationResult result) {
        // A non-null return means the rule matched and a violation was recorded. The actual value
        // is kept as an int so the LOG action can print it later.
        NumberRule<T> matchedRule = validateNumberField(fieldName, rule, actual, result);
        if (matchedRule != null) {
            matched.add(new MatchedNumberField(fieldName, matchedRule, actual.intValue()));
        }
    }

    private <T extends Number & Comparable<T>> void addNumberConfig(List<MatchedRule> matched, String configKey,
            NumberRule<T> rule, Function<String, T> parser, Map<String, String> configs,
            ValidationResult result) {
        // The value is looked up in the per-topic configs map by key and converted with the given
        // parser.
        NumberRule<T> matchedRule = validateNumberConfig(configKey, rule, parser, configs, result);
        if (matchedRule != null) {
            matched.add(new MatchedNumberConfig(configKey, matchedRule));
        }
    }

    /**
     * With no name pattern configured, the name check is skipped. A failing name such as orders
     * yields a message of the form "topic_name=orders does not match pattern=<pattern>".
     */
    private StringPatternRule validateTopicName(String name, ValidationResult result) {
        StringPatternRule rule = configuration.getTopicNamePattern();
        if (rule != null && !rule.isValid(name)) {
            result.add(new RuleViolation(rule.getAction(),
                    "topic_name=" + name + " does not match pattern=" + rule.getPattern()));
            return rule;
        }
        return null;
    }

    private Completable applyNonBlockingActions(ValidatedTopics validated, KafkaExecutionContext ctx) {
        // notifyChange is called at most once, after every topic has been processed, rather than
        // once per override.
        boolean requestMutated = false;
        for (MatchedTopicRules matched : validated.matchedList()) {
            if (applyTopicActions(matched, ctx)) {
                requestMutated = true;
            }
        }
        if (requestMutated) {
            ctx.request().notifyChange();
        }
        return Completable.complete();
    }

    // FORBID violations interrupt the request before this method is called; the remaining
    // actions (OVERRIDE/LOG) are applied or logged here.
    private boolean applyTopicActions(MatchedTopicRules matched, KafkaExecutionContext ctx) {
        CreatableTopic topic = matched.topic();
        Map<String, String> configsMap = matched.configs();
        boolean mutated = false;
        // |= always evaluates its right side, so every rule's action runs even after a mutation
        // has been seen. The switch has no default, so it relies on the sealed interface being
        // exhaustive: a new MatchedRule variant will not compile until it gets a case here.
        for (MatchedRule rule : matched.rules()) {
            mutated |= switch (rule) {
                // A topic name has no override path. Only LOG produces output, and this case never
                // reports a mutation.
                case MatchedTopicName m -> {
                    if (m.rule().getAction() == RuleAction.LOG) {
                        log.info("LOG topic_name={} does not match pattern={} correlationId={}",
                                topic.name(), m.rule().getPattern(), ctx.correlationId());
                    }
                    yield false;
                }
                case MatchedNumberField m -> applyNumberFieldAction(m, topic, ctx);
                case MatchedNumberConfig m -> applyNumberConfigAction(m.rule(), m.configKey(), topic, configsMap, ctx);
                case MatchedCompressionConfig m -> applyCompressionTypeAction(m.rule(), topic, configsMap, ctx);
                case MatchedCleanupConfig m -> applyCleanupPolicyAction(m.rule(), topic, configsMap, ctx);
            };
        }
        return mutated;
    }

    private boolean applyNumberFieldAction(MatchedNumberField matched, CreatableTopic topic,
            KafkaExecutionContext ctx) {
        // An unrecognised field name leaves setter null, and the method then reports no change.
        Consumer<Integer> setter = switch (matched.fieldName()) {
            // NumberRule<T> is stored as a raw type in the MatchedRule record; the field name
            // selects the matching setter on the topic.
            case TOPIC_NUM_PARTITIONS -> topic::setNumPartitions;
            // The Integer override is narrowed with shortValue to fit the request's short field.
            case TOPIC_REPLICATION_FACTOR -> v -> topic.setReplicationFactor(v.shortValue());
            default -> null;
        };
        if (setter == null) {
            return false;
        }
        // The stored int actual value is passed along only for the LOG message.
        return applyNumberFieldAction(matched.rule(), matched.fieldName(), matched.actualValue(), setter, ctx);
    }

    private boolean applyCompressionTypeAction(CompressionTypeRule rule, CreatableTopic topic,
            Map<String, String> configsMap, KafkaExecutionContext ctx) {
        // FORBID lands in default. It never arrives here in practice, because the request was
        // interrupted before actions are applied.
        switch (rule.getAction()) {
            case OVERRIDE:
                // The enum constant's name is lowercased to form the value written into the
                // compression.type entry.
                if (rule.getOverrideValue() != null) {
                    setConfig(topic, configsMap, "compression.type",
                            rule.getOverrideValue().name().toLowerCase());
                    return true;
                } else {
                    log.warn("OVERRIDE action on compression_type has no overrideValue configured — skipping");
                }
                break;
            case LOG:
                // The value is read from the map rather than the request, so it already reflects
                // any override applied earlier in this pass.
                String val = configsMap.get("compression.type");
                log.info("LOG compression_type={} correlationId={}",
                        val != null ? NEWLINE.matcher(val).replaceAll("_") : null, ctx.correlationId());
                break;
            default:
                break;
        }
        return false;
    }

    private boolean applyCleanupPolicyAction(CleanupPolicyRule rule, CreatableTopic topic,
            Map<String, String> configsMap, KafkaExecutionContext ctx) {
        switch (rule.getAction()) {
            case OVERRIDE:
                if (rule.getOverrideValue() != null) {
                    // toKafkaConfigValue supplies the string written into the cleanup.policy
                    // entry.
                    setConfig(topic, configsMap, "cleanup.policy",
                            rule.getOverrideValue().toKafkaConfigValue());
                    return true;
                } else {
                    log.warn("OVERRIDE action on cleanup_policy has no overrideValue configured — skipping");
                }
                break;
            case LOG:
                String val = configsMap.get("cleanup.policy");
                log.info("LOG cleanup_policy={} correlationId={}",
                        val != null ? NEWLINE.matcher(val).replaceAll("_") : null, ctx.correlationId());
                break;
            default:
                break;
        }
        return false;
    }

    private <T extends Number & Comparable<T>> boolean applyNumberFieldAction(NumberRule<T> rule, String fieldName,
            T actual, Consumer<T> setter, KafkaExecutionContext ctx) {
        // Shared by both number fields. The setter decides which request field an OVERRIDE writes
        // to.
        switch (rule.getAction()) {
            case OVERRIDE:
                if (rule.getOverrideValue() != null) {
                    setter.accept(rule.getOverrideValue());
                    return true;
                } else {
                    log.warn("OVERRIDE action on {} has no overrideValue configured — skipping", fieldName);
                }
                break;
            case LOG:
                log.info("LOG {}={} {} {} correlationId={}", fieldName, actual, rule.getOperator(),
                        rule.getThreshold(), ctx.correlationId());
                break;
            default:
                break;
        }
        return false;
    }

    private <T extends Number & Comparable<T>> boolean applyNumberConfigAction(NumberRule<T> rule, String configKey,
            CreatableTopic topic, Map<String, String> configsMap, KafkaExecutionContext ctx) {
        // When the topic does not carry this config, neither OVERRIDE nor LOG does anything. In
        // that case no entry is appended and false is returned.
        String rawValue = configsMap.get(configKey);
        if (rawValue == null) {
            return false;
        }
        switch (rule.getAction()) {
            case OVERRIDE:
                if (rule.getOverrideValue() != null) {
                    // The override is written in its decimal string form; for example, a Long of
                    // 604800000 becomes "604800000".
                    setConfig(topic, configsMap, configKey, String.valueOf(rule.getOverrideValue()));
                    return true;
                } else {
                    log.warn("OVERRIDE action on {} has no overrideValue configured — skipping", configKey);
                }
                break;
            case LOG:
                // CR/LF are replaced, so a raw config value stays on one log line.
                log.info("LOG {}={} {} {} correlationId={}", configKey,
                        NEWLINE.matcher(rawValue).replaceAll("_"), rule.getOperator(), rule.getThreshold(),
                        ctx.correlationId());
                break;
            default:
                break;
        }
        return false;
    }

    private void setConfig(CreatableTopic topic, Map<String, String> configsMap, String key, String value) {
        // Every entry with this name is rewritten, so a repeated name cannot carry the old value
        // past the override; if there is none, one is appended. The map is then updated too, so it
        // keeps reflecting the outgoing request for any later action on the same key.
        List<CreatableTopicConfig> entries = topic.configs().stream()
                .filter(cfg -> key.equals(cfg.name()))
                .toList();
        entries.forEach(cfg -> cfg.setValue(value));
        if (entries.isEmpty()) {
            topic.configs().add(new CreatableTopicConfig().setName(key).setValue(value));
        }
        configsMap.put(key, value);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static Map<String, String> configsAsMap(CreatableTopic topic) {
        // Entries with a null value are left out. When a name repeats, the merge function keeps
        // the later value: entries retention.ms=1000 then retention.ms=2000 give "2000". Without a
        // merge function, toMap would throw IllegalStateException on the duplicate key.
        return topic.configs().stream()
                .filter(cfg -> cfg.value() != null)
                .collect(Collectors.toMap(CreatableTopicConfig::name, CreatableTopicConfig::value,
                        (existing, replacement) -> replacement));
    }

    // -------------------------------------------------------------------------
    // Private value types
    // -------------------------------------------------------------------------

    private sealed interface MatchedRule
            permits MatchedTopicName, MatchedNumberField, MatchedNumberConfig,
                    MatchedCompressionConfig, MatchedCleanupConfig {}

    /**
     * One record per kind of matched rule. Each record carries what its apply method needs beyond
     * the topic and configs map.
     */
    private record MatchedTopicName(StringPatternRule rule) implements MatchedRule {}
    /**
     * The raw NumberRule drops the type argument. fieldName is what later selects the typed
     * setter, and actualValue is already narrowed to int.
     */
    private record MatchedNumberField(String fieldName, NumberRule rule, int actualValue) implements MatchedRule {}
    private record MatchedNumberConfig(String configKey, NumberRule rule) implements MatchedRule {}
    private record MatchedCompressionConfig(CompressionTypeRule rule) implements MatchedRule {}
    private record MatchedCleanupConfig(CleanupPolicyRule rule) implements MatchedRule {}

    /**
     * configs is the same map instance that setConfig updates, so it tracks the request as
     * overrides are applied.
     */
    private record MatchedTopicRules(CreatableTopic topic, Map<String, String> configs,
            List<MatchedRule> rules) {}

    /**
     * result spans all scoped topics, while matchedList has one entry per topic with at least one
     * matched rule.
     */
    private record ValidatedTopics(ValidationResult result, List<MatchedTopicRules> matchedList) {}
}
