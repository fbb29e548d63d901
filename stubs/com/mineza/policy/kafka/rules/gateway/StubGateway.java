/*
 * STAND-IN, not the real thing: the APIM Kafka Gateway's part in running this plug-in, for a host
 * that can't be had here. It loads the policy as the gateway does (plugin.properties names the class;
 * the configuration JSON is read into the type its constructor takes), runs onRequest on one Kafka
 * request through StubKafkaExecutionContext, and prints what would go on.
 *
 * Usage: StubGateway <configuration.json> <request.json>, the request file being
 * {"apiKey": "CREATE_TOPICS" or "METADATA", "version": N, "correlationId": N, "data": {Kafka's JSON}}.
 */
package com.mineza.policy.kafka.rules.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.kafka.common.message.CreateTopicsRequestDataJsonConverter;
import org.apache.kafka.common.message.MetadataRequestDataJsonConverter;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.CreateTopicsRequest;
import org.apache.kafka.common.requests.MetadataRequest;

public final class StubGateway {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        KafkaPolicy policy = loadPolicy(Files.readString(Path.of(args[0])));
        JsonNode file = MAPPER.readTree(Path.of(args[1]).toFile());
        short version = file.get("version").shortValue();
        JsonNode data = file.get("data");
        AbstractRequest request = switch (ApiKeys.valueOf(file.get("apiKey").asText())) {
            case CREATE_TOPICS -> new CreateTopicsRequest.Builder(
                    CreateTopicsRequestDataJsonConverter.read(data, version)).build(version);
            case METADATA -> new MetadataRequest.Builder(MetadataRequestDataJsonConverter.read(data, version))
                    .build(version);
            default -> throw new IllegalArgumentException("only CREATE_TOPICS and METADATA requests are read");
        };
        StubKafkaExecutionContext ctx = new StubKafkaExecutionContext(request, file.get("correlationId").asInt());

        policy.onRequest(ctx.context()).blockingAwait();

        AbstractResponse response = ctx.getInterruptResponse();
        if (response != null) {
            System.out.println("interrupted, the request is not handed on: " + response.errorCounts());
            System.out.println(response.data());
            return;
        }
        JsonNode leaving = request instanceof CreateTopicsRequest createTopics
                ? CreateTopicsRequestDataJsonConverter.write(createTopics.data(), version)
                : MetadataRequestDataJsonConverter.write(((MetadataRequest) request).data(), version);
        System.out.println("notifyChange called " + ctx.getNotifyChangeCount() + " time(s); the request goes on as:");
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(leaving));
    }

    /**
     * Loads the policy that plugin.properties names, with the configuration JSON read into the type
     * that its constructor takes.
     */
    public static KafkaPolicy loadPolicy(String configurationJson) throws Exception {
        Properties plugin = new Properties();
        try (InputStream in = StubGateway.class.getResourceAsStream("/plugin.properties")) {
            plugin.load(in);
        }
        Constructor<?> constructor = Class.forName(plugin.getProperty("class")).getConstructors()[0];
        Object configuration = MAPPER.readValue(configurationJson, constructor.getParameterTypes()[0]);
        return (KafkaPolicy) constructor.newInstance(configuration);
    }
}
