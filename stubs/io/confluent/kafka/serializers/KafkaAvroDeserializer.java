// Stand-in for Confluent's Avro deserializer, which no registry here serves.
package io.confluent.kafka.serializers;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

public class KafkaAvroDeserializer implements Deserializer<GenericRecord> {
    private String url;

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        url = (String) configs.get("schema.registry.url");
    }

    @Override
    public GenericRecord deserialize(String topic, byte[] data) {
        try {
            // Byte 0 is skipped unchecked here, unlike Confluent's deserializer, which rejects a
            // magic byte other than zero.
            int id = ByteBuffer.wrap(data, 1, 4).getInt();
            String json = new ObjectMapper().readTree(new URL(url + "/schemas/ids/" + id)).get("schema").asText();
            return new GenericDatumReader<GenericRecord>(new Schema.Parser().parse(json)).read(null, DecoderFactory.get().binaryDecoder(data, 5, data.length - 5, null));
        } catch (IOException e) {
            throw new SerializationException(e);
        }
    }
}
