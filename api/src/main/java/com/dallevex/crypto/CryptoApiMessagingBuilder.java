/*
 * Prints one mqadmin updateTopic command per public field of Messaging.Queue, for a local RocketMQ
 * name server, so the topics can be created by hand.
 */
package com.dallevex.crypto;

import com.dallevex.crypto.messaging.Messaging;

import java.lang.reflect.Field;

public class CryptoApiMessagingBuilder {

    public static void main(String[] args) throws Exception {
        // namesrv address:
        String namesrv = "localhost:9876";

        // rocketmq bin path:
        String mqadmin = "~/Applications/rocketmq/bin/mqadmin";

        for (Field f : Messaging.Queue.class.getFields()) {
            String topicName = (String) f.get(null);
            int num = f.getAnnotation(Messaging.QueueNumber.class).value();
            // The same count is used for both read (-r) and write (-w) queues.
            System.out.println(String.format("%s updateTopic -c DefaultCluster -n %s -t %s -r %s -w %s -o true",
                    mqadmin, namesrv, topicName, num, num));
        }
    }

}
