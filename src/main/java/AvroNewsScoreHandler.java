/*
 * Runs a background loop that reads Avro records from a Kafka topic, picks those that carry news
 * but no score, and writes a scored record back to the same topic. The constructor starts the loop
 * on its own thread, and only that thread updates the two counters; handleEvent just reports them.
 * Each picked record gets a fixed score, a fresh record built from a classpath schema, and its own
 * short-lived producer.
 */
import io.confluent.kafka.serializers.KafkaAvroSerializer;
import io.confluent.kafka.serializers.subject.TopicRecordNameStrategy;
import io.nuclio.Context;
import io.nuclio.Event;
import io.nuclio.EventHandler;
import io.nuclio.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.core.io.ClassPathResource;

public class AvroNewsScoreHandler implements EventHandler, Runnable {
    private static final String TOPIC = "test15";             // news score topic name
    /**
     * Each address can be overridden with a JVM system property of the same key; otherwise the
     * default is used.
     */
    private static final String BOOTSTRAP_SERVERS = System.getProperty("kafka.bootstrap.servers", "203.0.113.10:9092");
    private static final String SCHEMA_REGISTRY_URL = System.getProperty("schema.registry.url", "http://203.0.113.10:8081");

    /**
     * readCount counts every record consumed, pickedCount only those picked for scoring.
     */
    private volatile int readCount = 0;
    private volatile int pickedCount = 0;

    public AvroNewsScoreHandler() {
        // run the consumer loop on a separate thread
        new Thread(this).start();
    }

    @Override
    public Response handleEvent(Context context, Event event) {
        // Reads the counters written by the consumer thread; volatile makes their latest values
        // visible here without locking.
        return new Response().setBody("count1 " + readCount + " count2 " + pickedCount);
    }

    @Override
    public void run() {
        final Properties props = new Properties();
        props.put("bootstrap.servers", BOOTSTRAP_SERVERS);
        props.put("group.id", "Iguazio.dev.GenericNewsScore");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "io.confluent.kafka.serializers.KafkaAvroDeserializer");
        props.put("schema.registry.url", SCHEMA_REGISTRY_URL);
        // Schemas are registered and looked up under the topic plus the record's full name, so one
        // topic can carry several record types.
        props.put("value.subject.name.strategy", TopicRecordNameStrategy.class.getName());
        // When this group has no committed offset, reading starts at the beginning of the topic,
        // so news already there is scored on first start.
        props.put("auto.offset.reset", "earliest");
        final Consumer<String, GenericRecord> consumer = new KafkaConsumer<>(props);
        consumer.subscribe(Arrays.asList(TOPIC));

        // create a Kafka producer configuration
        Properties properties = new Properties();
        properties.setProperty("bootstrap.servers", BOOTSTRAP_SERVERS);
        properties.setProperty("key.serializer", StringSerializer.class.getName());
        properties.setProperty("value.serializer", KafkaAvroSerializer.class.getName());
        properties.setProperty("schema.registry.url", SCHEMA_REGISTRY_URL);
        properties.setProperty("value.subject.name.strategy", TopicRecordNameStrategy.class.getName());

        try {
            while (true) {
                // Waits up to 100 milliseconds; an empty batch just lets the loop poll again.
                final ConsumerRecords<String, GenericRecord> records = consumer.poll(100);

                for (final ConsumerRecord<String, GenericRecord> record : records) {

                    readCount++;

                    // Scored records go back to the same topic and are read again, but they carry
                    // a score and fail this check, so the loop does not rescore its own output.
                    if (record.value().get("news") != null && record.value().get("score") == null) {
                        // Counted before sending, so a failed send still adds to pickedCount.
                        pickedCount++;

                        try {
                            // create score payload with a fixed score value
                            GenericRecord payload = createScoreAvroPayload(record.value().get("news").toString(), 0.011F);

                            // create score Avro producer
                            Producer<String, GenericRecord> producer = new KafkaProducer<>(properties);
                            // The producer is closed after each send, so every picked record opens
                            // and closes its own producer.
                            try (producer) {
                                // create a Kafka record
                                ProducerRecord<String, GenericRecord> producerRecord =
                                        new ProducerRecord<>(TOPIC, payload);

                                // get() blocks until the broker acknowledges or rejects the write;
                                // a rejection surfaces as an exception caught below.
                                producer.send(producerRecord).get();
                                producer.flush();
                            }

                        } catch (Exception e) {
                            // Errors are only printed, and the loop moves on to the next record.
                            e.printStackTrace();
                        }

                    }

                }
            }
        } finally {
            // Reached only when the endless loop exits through an exception.
            consumer.close();
        }

    }

    private static GenericRecord createScoreAvroPayload(String news, float score) throws IOException {

        // create a score Avro object
        Schema.Parser parser = new Schema.Parser();
        // The schema is parsed from the classpath on every call; it must define news and score
        // fields, or the puts below fail.
        Schema mainSchema = parser.parse(new ClassPathResource("avro/news-score-v1.avsc").getInputStream());
        GenericRecord avroMessage = new GenericData.Record(mainSchema);

        avroMessage.put("news", news);
        avroMessage.put("score", score);


        return avroMessage;
    }
}
