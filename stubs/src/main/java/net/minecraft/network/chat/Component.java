/*
 * Stand-in for Minecraft's Component: chat text, either literal or a translation key resolved
 * through the assets/<namespace>/lang/en_us.json files on the classpath (the key itself when no
 * file has it). The namespace files tried are the dot-separated parts of the key.
 */
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface Component {
    String getString();

    static Component literal(String text) {
        return new TextComponent(text, null);
    }

    static Component translatable(String key) {
        return new TextComponent(null, key);
    }
}

record TextComponent(String text, String key) implements Component {
    private static final Map<String, Map<String, String>> LANG = new ConcurrentHashMap<>();

    @Override
    public String getString() {
        if (key == null) return text;
        for (String part : key.split("\\.")) {
            String value = LANG.computeIfAbsent(part, TextComponent::load).get(key);
            if (value != null) return value;
        }
        return key;
    }

    private static Map<String, String> load(String namespace) {
        try (InputStream in = Component.class.getClassLoader()
                .getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return Map.of();
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
        } catch (Exception e) {
            return Map.of();
        }
    }

    @Override
    public String toString() { return getString(); }
}
