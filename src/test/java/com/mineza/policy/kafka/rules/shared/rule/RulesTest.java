/*
 * Unit checks of the rule primitives: each NumberRule operator at a threshold of 10 against 9, 10
 * and 11, and the reading of cleanup.policy values regardless of order and spaces.
 */
package com.mineza.policy.kafka.rules.shared.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mineza.policy.kafka.rules.shared.rule.topic.CleanupPolicyValue;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void numberOperatorsAtTheirBoundary() {
        // valid for 9, 10, 11 against a threshold of 10
        assertOperator(NumberRule.Operator.LT, true, false, false);
        assertOperator(NumberRule.Operator.LTE, true, true, false);
        assertOperator(NumberRule.Operator.EQ, false, true, false);
        assertOperator(NumberRule.Operator.GTE, false, true, true);
        assertOperator(NumberRule.Operator.GT, false, false, true);
    }

    @Test
    void cleanupPolicyIsReadInEitherOrder() {
        // Both values split to the set {delete, compact}, which equals COMPACT_DELETE's set, so
        // order and the space after the comma don't matter.
        assertEquals(CleanupPolicyValue.COMPACT_DELETE, CleanupPolicyValue.fromKafkaConfigValue("delete, compact"));
        assertEquals(CleanupPolicyValue.COMPACT_DELETE, CleanupPolicyValue.fromKafkaConfigValue("compact,delete"));
        assertEquals(CleanupPolicyValue.COMPACT, CleanupPolicyValue.fromKafkaConfigValue("compact"));
        // archive matches no Kafka policy set, so the result is null rather than the nearest
        // value.
        assertNull(CleanupPolicyValue.fromKafkaConfigValue("compact,archive"));
    }

    private static void assertOperator(NumberRule.Operator operator, boolean below, boolean at, boolean above) {
        // Only operator and threshold are set; isValid reads nothing else.
        NumberRule<Long> rule = new NumberRule<>();
        rule.setOperator(operator);
        rule.setThreshold(10L);
        assertEquals(below, rule.isValid(9L), operator + " 9");
        assertEquals(at, rule.isValid(10L), operator + " 10");
        assertEquals(above, rule.isValid(11L), operator + " 11");
    }
}
