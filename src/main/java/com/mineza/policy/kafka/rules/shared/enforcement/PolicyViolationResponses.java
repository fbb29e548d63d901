package com.mineza.policy.kafka.rules.shared.enforcement;

import com.mineza.policy.kafka.rules.shared.validation.RuleAction;
import com.mineza.policy.kafka.rules.shared.validation.RuleViolation;

import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.apache.kafka.common.errors.PolicyViolationException;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

@UtilityClass
public class PolicyViolationResponses {

    /**
     * Kafka's own error response for the request, so that every topic of it comes back with
     * POLICY_VIOLATION and a message made of the FORBID violations.
     */
    public AbstractResponse fromRequest(AbstractRequest request, List<RuleViolation> violations) {
        String message = violations.stream()
                .filter(v -> v.action() == RuleAction.FORBID)
                .map(RuleViolation::message)
                .collect(Collectors.joining("; "));
        return request.getErrorResponse(new PolicyViolationException(message));
    }
}
