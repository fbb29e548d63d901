/*
 * Runs the create-topic rules policy on built CreateTopics and Metadata requests and checks the
 * outcome: the interrupt response under FORBID, rewritten topics and the notifyChange count under
 * OVERRIDE, and untouched requests under LOG or out of scope. Each test goes through run, which
 * blocks until onRequest completes, so the request and context can be inspected afterwards.
 */
package com.mineza.policy.kafka.rules.createtopic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.policy.kafka.rules.gateway.StubGateway;
import com.mineza.policy.kafka.rules.gateway.StubKafkaExecutionContext;

import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;

import org.apache.kafka.common.message.CreateTopicsRequestData;
import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopic;
import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopicConfig;
import org.apache.kafka.common.message.CreateTopicsResponseData.CreatableTopicResult;
import org.apache.kafka.common.message.MetadataRequestData;
import org.apache.kafka.common.message.MetadataRequestData.MetadataRequestTopic;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.CreateTopicsRequest;
import org.apache.kafka.common.requests.CreateTopicsResponse;
import org.apache.kafka.common.requests.MetadataRequest;
import org.junit.jupiter.api.Test;

class KafkaCreateTopicRulesPolicyTest {

    @Test
    void forbidOnOneTopicRejectsTheWholeRequest() throws Exception {
        // Only "tiny" breaks numPartitions GTE 3 (1 < 3); "orders" with 6 holds.
        CreateTopicsRequest request = createTopics(topic("orders", 6, 3), topic("tiny", 1, 3));
        StubKafkaExecutionContext ctx = run("""
                {"numPartitions": {"action": "FORBID", "operator": "GTE", "threshold": 3, "overrideValue": 3}}""",
                request);

        // The interrupt is Kafka's error response for the whole request, so the valid topic is
        // rejected too and both carry the same FORBID message.
        CreateTopicsResponse response = (CreateTopicsResponse) ctx.getInterruptResponse();
        assertEquals(2, response.data().topics().size());
        for (CreatableTopicResult result : response.data().topics()) {
            assertEquals(Errors.POLICY_VIOLATION.code(), result.errorCode());
            assertEquals("num.partitions=1 is not GTE 3", result.errorMessage());
        }
        // FORBID rejects without rewriting, even though the rule has an overrideValue, and without
        // notifyChange.
        assertEquals(1, request.data().topics().find("tiny").numPartitions());
        assertEquals(0, ctx.getNotifyChangeCount());
    }

    @Test
    void overrideRewritesFieldsAndConfigs() throws Exception {
        // retention.ms is sent twice, and 9999999999999 is over the threshold and too big for an
        // int; compression.type is not sent at all.
        CreateTopicsRequest request = createTopics(topic("orders", 1, 1, "retention.ms", "1000",
                "retention.ms", "9999999999999", "cleanup.policy", "delete"));
        StubKafkaExecutionContext ctx = run("""
                {"numPartitions": {"action": "OVERRIDE", "operator": "GTE", "threshold": 3, "overrideValue": 3},
                 "replicationFactor": {"action": "OVERRIDE", "operator": "GTE", "threshold": 2, "overrideValue": 2},
                 "retentionMs": {"action": "OVERRIDE", "operator": "LTE", "threshold": 604800000,
                                 "overrideValue": 604800000},
                 "compressionType": {"action": "OVERRIDE", "allowedValues": ["ZSTD", "LZ4"], "overrideValue": "ZSTD"},
                 "cleanupPolicy": {"action": "OVERRIDE", "allowedValues": ["COMPACT_DELETE"],
                                   "overrideValue": "COMPACT_DELETE"}}""", request);

        CreatableTopic topic = request.data().topics().find("orders");
        assertEquals(3, topic.numPartitions());
        assertEquals(2, topic.replicationFactor());
        // Every retention.ms entry is expected as 604800000, the one sent as 1000 included.
        topic.configs().stream().filter(cfg -> cfg.name().equals("retention.ms"))
                .forEach(cfg -> assertEquals("604800000", cfg.value()));
        // The missing compression.type breaks its rule, so OVERRIDE adds it with ZSTD's lower-case
        // Kafka value.
        assertEquals("zstd", config(topic, "compression.type"));
        assertEquals("compact,delete", config(topic, "cleanup.policy"));
        // Two retention.ms entries, the rewritten cleanup.policy and the added compression.type:
        // the duplicate is kept.
        assertEquals(4, topic.configs().size());
        // One notifyChange for the request although five rules rewrote it.
        assertEquals(1, ctx.getNotifyChangeCount());
        assertNull(ctx.getInterruptResponse());
    }

    @Test
    void overrideWithoutOverrideValueChangesNothing() throws Exception {
        // Both rules are broken (1 < 3, compression.type missing) but have no overrideValue, so
        // nothing is rewritten or added and notifyChange is not called.
        CreateTopicsRequest request = createTopics(topic("orders", 1, 1));
        StubKafkaExecutionContext ctx = run("""
                {"numPartitions": {"action": "OVERRIDE", "operator": "GTE", "threshold": 3},
                 "compressionType": {"action": "OVERRIDE", "allowedValues": ["ZSTD"]}}""", request);

        CreatableTopic topic = request.data().topics().find("orders");
        assertEquals(1, topic.numPartitions());
        assertTrue(topic.configs().isEmpty());
        assertEquals(0, ctx.getNotifyChangeCount());
    }

    @Test
    void logLeavesTheTopicUnchanged() throws Exception {
        // Every LOG rule is broken: capitals and an underscore fall outside [a-z.-]+, 1 is under
        // 3, 1024 is under 1048576, and cleanup.policy is not sent.
        CreateTopicsRequest request = createTopics(topic("Bad_Name", 1, 1, "segment.bytes", "1024"));
        StubKafkaExecutionContext ctx = run("""
                {"topicNamePattern": {"action": "LOG", "pattern": "[a-z.-]+"},
                 "numPartitions": {"action": "LOG", "operator": "GTE", "threshold": 3, "overrideValue": 3},
                 "segmentBytes": {"action": "LOG", "operator": "GTE", "threshold": 1048576, "overrideValue": 1048576},
                 "cleanupPolicy": {"action": "LOG", "allowedValues": ["DELETE"], "overrideValue": "DELETE"}}""",
                request);

        CreatableTopic topic = request.data().topics().find("Bad_Name");
        // LOG ignores the overrideValues, so cleanup.policy stays absent and one config remains.
        assertEquals(1, topic.numPartitions());
        assertEquals("1024", config(topic, "segment.bytes"));
        assertEquals(1, topic.configs().size());
        assertEquals(0, ctx.getNotifyChangeCount());
        assertNull(ctx.getInterruptResponse());
    }

    @Test
    void topicsOutsideThePatternsAreLeftAlone() throws Exception {
        // After text-block and JSON unescaping the regex is team-a\..*, which must match the whole
        // name, so x.team-a.orders is out of scope.
        CreateTopicsRequest request = createTopics(topic("team-a.orders", 1, 1), topic("team-b.orders", 1, 1),
                topic("x.team-a.orders", 1, 1));
        StubKafkaExecutionContext ctx = run("""
                {"topicPatterns": ["team-a\\\\..*"],
                 "numPartitions": {"action": "OVERRIDE", "operator": "GTE", "threshold": 3, "overrideValue": 3}}""",
                request);

        assertEquals(3, request.data().topics().find("team-a.orders").numPartitions());
        assertEquals(1, request.data().topics().find("team-b.orders").numPartitions());
        assertEquals(1, request.data().topics().find("x.team-a.orders").numPartitions());
        assertEquals(1, ctx.getNotifyChangeCount());
    }

    @Test
    void configRulesSkipUnsentNumbersButCatchUnknownCompression() throws Exception {
        // Neither rule has an overrideValue; retention.ms is never sent, so its FORBID rule is
        // skipped rather than broken.
        String configuration = """
                {"retentionMs": {"action": "FORBID", "operator": "LTE", "threshold": 1000},
                 "compressionType": {"action": "FORBID", "allowedValues": ["GZIP", "ZSTD"]}}""";
        assertNull(run(configuration, createTopics(topic("t", 1, 1, "compression.type", "zstd")))
                .getInterruptResponse());

        // brotli is none of Kafka's compression values, reads as null and breaks the rule; the
        // message prints the allowed list.
        CreateTopicsResponse response = (CreateTopicsResponse) run(configuration,
                createTopics(topic("t", 1, 1, "compression.type", "brotli"))).getInterruptResponse();
        assertEquals("compression.type=brotli is not one of [GZIP, ZSTD]",
                response.data().topics().find("t").errorMessage());
    }

    @Test
    void metadataAutoCreationIsClearedOnlyForTopicsInScope() throws Exception {
        // preventAutoTopicCreation is not set, yet the in-scope request is cleared, so the test
        // expects it on by default.
        String scoped = """
                {"topicPatterns": ["team-a\\\\..*"]}""";
        StubKafkaExecutionContext inScope = run(scoped, metadata("team-a.orders"));
        assertFalse(((MetadataRequest) inScope.getRequest()).allowAutoTopicCreation());
        assertEquals(1, inScope.getNotifyChangeCount());

        StubKafkaExecutionContext outOfScope = run(scoped, metadata("team-b.orders"));
        assertTrue(((MetadataRequest) outOfScope.getRequest()).allowAutoTopicCreation());

        // With the option off even an in-scope topic is left alone.
        StubKafkaExecutionContext disabled = run("""
                {"preventAutoTopicCreation": false}""", metadata("team-a.orders"));
        assertTrue(((MetadataRequest) disabled.getRequest()).allowAutoTopicCreation());
        assertEquals(0, disabled.getNotifyChangeCount());
    }

    /**
     * Loads the class named in plugin.properties with the JSON read into its constructor's
     * parameter type, runs it on a context with correlation id 7 and blocks until onRequest
     * completes.
     */
    private static StubKafkaExecutionContext run(String configuration, AbstractRequest request) throws Exception {
        KafkaPolicy policy = StubGateway.loadPolicy(configuration);
        StubKafkaExecutionContext ctx = new StubKafkaExecutionContext(request, 7);
        policy.onRequest(ctx.context()).blockingAwait();
        return ctx;
    }

    private static CreateTopicsRequest createTopics(CreatableTopic... topics) {
        CreateTopicsRequestData data = new CreateTopicsRequestData().setTimeoutMs(30000);
        for (CreatableTopic topic : topics) {
            data.topics().add(topic);
        }
        return new CreateTopicsRequest.Builder(data).build();
    }

    /**
     * configs are name/value pairs, so their count must be even; entries with the same name are
     * each added.
     */
    private static CreatableTopic topic(String name, int partitions, int replicationFactor, String... configs) {
        CreatableTopic topic = new CreatableTopic().setName(name).setNumPartitions(partitions)
                .setReplicationFactor((short) replicationFactor);
        for (int i = 0; i < configs.length; i += 2) {
            topic.configs().add(new CreatableTopicConfig().setName(configs[i]).setValue(configs[i + 1]));
        }
        return topic;
    }

    private static String config(CreatableTopic topic, String name) {
        return topic.configs().find(name).value();
    }

    private static MetadataRequest metadata(String topic) {
        // Auto-creation starts allowed, so a false after the run is the policy's change.
        return new MetadataRequest.Builder(new MetadataRequestData().setAllowAutoTopicCreation(true)
                .setTopics(java.util.List.of(new MetadataRequestTopic().setName(topic)))).build();
    }
}
