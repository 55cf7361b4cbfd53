package org.ixnerio.pojos;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the data PMP uploads into the JSON the backend gets.
 */
public class JSONConversion {

    private static final Logger logger = LoggerFactory.getLogger(JSONConversion.class);

    /**
     * Parts that hold nothing yet (AppUsageStats) are written as empty objects.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private JSONConversion() {
    }

    /**
     * The object's properties as JSON, or null when it cannot be converted.
     */
    public static String toJSONString(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            logger.error("Could not convert {} to JSON", object, e);
            return null;
        }
    }
}
