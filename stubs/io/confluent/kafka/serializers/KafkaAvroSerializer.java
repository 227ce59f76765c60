// Stand-in for Confluent's Avro serializer, which no registry here serves.
package io.confluent.kafka.serializers;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.kafka.serializers.subject.TopicRecordNameStrategy;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Map;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

public class KafkaAvroSerializer implements Serializer<GenericRecord> {
    private String url;

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        url = (String) configs.get("schema.registry.url");
    }

    @Override
    public byte[] serialize(String topic, GenericRecord record) {
        try {
            Schema schema = record.getSchema();
            // The subject is always topic plus record name here, whatever the config or isKey,
            // unlike Confluent's serializer, whose default subject is the topic name plus -value
            // or -key.
            String subject = new TopicRecordNameStrategy().subjectName(topic, schema);
            URLConnection connection = new URL(url + "/subjects/" + subject + "/versions").openConnection();
            connection.setDoOutput(true);
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(connection.getOutputStream(), Map.of("schema", schema.toString()));
            int id = mapper.readTree(connection.getInputStream()).get("id").asInt();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(ByteBuffer.allocate(5).putInt(1, id).array());
            new GenericDatumWriter<GenericRecord>(schema).write(record, EncoderFactory.get().directBinaryEncoder(out, null));
            return out.toByteArray();
        } catch (IOException e) {
            throw new SerializationException(e);
        }
    }
}
