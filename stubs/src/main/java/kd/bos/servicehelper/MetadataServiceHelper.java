/*
 * Stand-in for the host platform's metadata service: entity types read from metadata/<entity>.json
 * on the class path, cached per entity.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> {
            String path = "metadata/" + name + ".json";
            try (InputStream in = MetadataServiceHelper.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for entity " + name);
                }
                return new MainEntityType(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The names of all entities whose metadata lies in a metadata folder on the class path. */
    public static List<String> getEntityNames() {
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(MetadataServiceHelper.class.getClassLoader().getResources("metadata"))) {
                // Only folders on the file system are listed, so metadata inside a jar gives no
                // names here, though getDataEntityType still loads it by name.
                File[] files = "file".equals(url.getProtocol()) ? new File(url.toURI()).listFiles() : null;
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".json")) {
                        names.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
