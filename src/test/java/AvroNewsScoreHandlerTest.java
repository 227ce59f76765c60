/*
 * Checks the pipeline end to end: starts the stub host, sends two News records with a news string
 * and one fieldless Other record to topic test15 through the Avro serializer, then polls the
 * function over HTTP once a second until the body shows the expected counts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.confluent.kafka.serializers.KafkaAvroSerializer;
import java.net.URL;
import java.util.Map;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

public class AvroNewsScoreHandlerTest {
    @Test
    public void scoresNewsWithoutScoreAndCountsEveryRecord() throws Exception {
        // Must run first: it sets the two system properties read below, and Map.of would throw on
        // their null values otherwise.
        NuclioHost.main(new String[0]);
        GenericRecord news = new GenericRecordBuilder(SchemaBuilder.record("News").fields().requiredString("news").endRecord())
                .set("news", "rates rise").build();
        GenericRecord other = new GenericRecordBuilder(SchemaBuilder.record("Other").fields().endRecord()).build();
        // Closing the producer waits for the three sends to finish before polling starts.
        try (var producer = new KafkaProducer<String, GenericRecord>(Map.of(
                "bootstrap.servers", System.getProperty("kafka.bootstrap.servers"),
                "key.serializer", StringSerializer.class, "value.serializer", KafkaAvroSerializer.class,
                "schema.registry.url", System.getProperty("schema.registry.url")))) {
            for (GenericRecord record : new GenericRecord[] {news, news, other}) {
                producer.send(new ProducerRecord<>("test15", record));
            }
        }
        // The handler reads its two scored records back and skips them.
        String answer = "";
        // Stops at the first matching body; after 60 misses the assertion reports the last one
        // received.
        for (int second = 0; second < 60 && !answer.equals("count1 5 count2 2"); second++) {
            Thread.sleep(1000);
            answer = new String(new URL("http://localhost:8080").openStream().readAllBytes());
        }
        assertEquals("count1 5 count2 2", answer);
    }
}
