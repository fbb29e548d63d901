/*
 * STAND-IN, not the real thing: the per-request context of the APIM Kafka Gateway, an Enterprise
 * Edition host that can't be had here. It holds one Kafka request and answers only what the policy
 * calls: apiKey(), correlationId(), request().delegate(), request().notifyChange() (counted) and
 * interruptWith(response) (kept). Any other call throws UnsupportedOperationException.
 */
package com.mineza.policy.kafka.rules.gateway;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaRequest;
import io.reactivex.rxjava3.core.Completable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

@Getter
@RequiredArgsConstructor
public class StubKafkaExecutionContext {
    private final AbstractRequest request;
    private final int correlationId;
    private int notifyChangeCount;
    private AbstractResponse interruptResponse;

    /**
     * The context as the policy sees it.
     */
    public KafkaExecutionContext context() {
        KafkaRequest kafkaRequest = proxy(KafkaRequest.class, (p, method, args) -> switch (method.getName()) {
            case "delegate" -> request;
            case "notifyChange" -> {
                notifyChangeCount++;
                yield null;
            }
            default -> throw new UnsupportedOperationException(method.toString());
        });
        return proxy(KafkaExecutionContext.class, (p, method, args) -> switch (method.getName()) {
            case "apiKey" -> request.apiKey();
            case "correlationId" -> correlationId;
            case "request" -> kafkaRequest;
            case "interruptWith" -> {
                interruptResponse = (AbstractResponse) args[0];
                yield Completable.complete();
            }
            default -> throw new UnsupportedOperationException(method.toString());
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
