/*
 * Collects the fixed names the messaging layer uses. Queue holds the queue (topic) names and
 * Producer holds the producer group names. The two pair up by constant name, for example
 * ORDER_TO_SEQUENCE. The QueueNumber annotation tags each queue constant with an int.
 */
package com.dallevex.crypto.messaging;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Message and Queue definition.
 */
public interface Messaging {

    /**
     * Define message queue names. Prefix: "q_".
     */
    public interface Queue {

        /**
         * QueueNumber values are only declared here; because the annotation has runtime retention,
         * they can be read from these fields through reflection.
         */
        @QueueNumber(1)
        public static final String ORDER_TO_SEQUENCE = "q_order_to_seq";

        @QueueNumber(1)
        public static final String SEQUENCE_TO_MATCH = "q_seq_to_match";

        @QueueNumber(10)
        public static final String MATCH_TO_CLEARING = "q_match_to_clearing";

        @QueueNumber(10)
        public static final String CLEARING_TO_ACCOUNT = "q_clearing_to_account";

        @QueueNumber(1)
        public static final String MATCH_TO_QUOTATION = "q_match_quotation";

        @QueueNumber(10)
        public static final String POST_ORDER = "q_post_order";
    }

    /**
     * Define message producer group name. Prefix: "prod_".
     */
    public interface Producer {

        public static final String ORDER_TO_SEQUENCE = "prod_order_seq";
        public static final String SEQUENCE_TO_MATCH = "prod_seq_match";
        public static final String MATCH_TO_CLEARING = "prod_match_clearing";
        public static final String CLEARING_TO_ACCOUNT = "prod_clearing_account";
        public static final String POST_ORDER = "prod_post_order";

        public static final String MATCH_TO_QUOTATION = "prod_match_quotation";
    }

    /**
     * Mark queque number of specific queue.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface QueueNumber {

        // A field annotated without a value gets 1, and the FIELD target allows the annotation
        // only on fields.
        int value() default 1;
    }
}
