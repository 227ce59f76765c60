// Stand-in for Confluent's subject name strategy, which no registry here serves.
package io.confluent.kafka.serializers.subject;

import org.apache.avro.Schema;

public class TopicRecordNameStrategy {
    public String subjectName(String topic, Schema schema) {
        return topic + "-" + schema.getFullName();
    }
}
