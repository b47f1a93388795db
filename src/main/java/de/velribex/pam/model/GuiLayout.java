/*
 * Builds the GUI's tab layout from a TOML resource on the classpath and answers which material
 * attributes appear, in what order and in which tab. loadDefault opens the resource and load
 * parses its "tab" array; Tab.from turns each table into a name plus elements, and GuiElement.from
 * turns each element into an attribute entry. The resulting tab list is set once in the
 * constructor and only read afterwards by the query methods.
 */
package de.velribex.pam.model;

import com.moandjiezana.toml.Toml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GuiLayout {

    private final List<Tab> tabs;

    private GuiLayout(List<Tab> tabs) {
        this.tabs = Objects.requireNonNull(tabs);
    }

    /**
     * Concatenates each tab's attributes in tab order, so tabs [a, b] and [c] give [a, b, c].
     */
    public List<MaterialAttributeKey> attributeOrder() {
        return tabs.stream()
                .flatMap(GuiLayout::attributeStream)
                .collect(Collectors.toList());
    }

    /**
     * An out-of-range tabIndex throws IndexOutOfBoundsException from List.get.
     */
    public List<MaterialAttributeKey> attributesInTab(int tabIndex) {
        return attributeStream(tabs.get(tabIndex))
                .collect(Collectors.toList());
    }

    /**
     * Keys are compared with ==, and the first tab holding the key wins; -1 means no tab lists it.
     */
    public int findTab(MaterialAttributeKey key) {
        for (int i = 0; i < tabs.size(); i++) {
            for (GuiElement element : tabs.get(i).elements) {
                if (element instanceof DynamicAttributeElement elem && elem.key == key) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Only DynamicAttributeElement entries yield keys; any other GuiElement subclass is skipped.
     */
    private static Stream<MaterialAttributeKey> attributeStream(Tab tab) {
        return tab.elements.stream()
                .filter(elem -> elem instanceof DynamicAttributeElement)
                .map(elem -> (DynamicAttributeElement) elem)
                .map(elem -> elem.key);
    }

    private static GuiLayout load(InputStream is) throws IOException {
        // The try-with-resources closes the reader, and with it the underlying stream, even when
        // parsing throws.
        try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            Toml toml = new Toml().read(reader);
            return new GuiLayout(toml.<Map<String, Object>>getList("tab")
                    .stream()
                    .map(Tab::from)
                    .collect(Collectors.toList()));
        }
    }

    private static InputStream getDefaultStream() {
        // The path is absolute from the classpath root, and getResourceAsStream returns null when
        // the resource is absent.
        return GuiLayout.class.getResourceAsStream("/de/velribex/pam/resources/guilayout.toml");
    }

    public static GuiLayout loadDefault() throws IOException {
        try (InputStream is = getDefaultStream()) {
            return load(is);
        }
    }

    private static class Tab {
        public final String name;
        public final List<GuiElement> elements;

        public Tab(String name, List<GuiElement> elements) {
            this.name = Objects.requireNonNull(name);
            this.elements = Objects.requireNonNull(elements);
        }

        private static Tab from(Map<String, Object> toml) {
            String name = (String) toml.get("name");
            // "elements" may be omitted, giving a tab with an empty element list, while a missing
            // "name" fails in the Tab constructor's requireNonNull.
            Optional<List<Map<String, Object>>> rawElements = Optional.ofNullable((List<Map<String, Object>>) toml.get("elements"));
            List<GuiElement> elements = rawElements
                    .map(e -> e.stream().map(GuiElement::from).collect(Collectors.toList()))
                    .orElseGet(Collections::emptyList);
            return new Tab(name, elements);
        }
    }

    private abstract static class GuiElement {

        /**
         * An element table must have a "dynattr" key naming the attribute; any other entry aborts
         * the whole load with a RuntimeException.
         */
        private static GuiElement from(Map<String, Object> toml) {
            if (toml.containsKey("dynattr")) {
                return new DynamicAttributeElement(Attrs.dynamicWithName((String) toml.get("dynattr")));
            } else {
                throw new RuntimeException("encountered invalid entry in gui layout config");
            }
        }

    }

    private static class DynamicAttributeElement extends GuiElement {
        public final MaterialAttributeKey key;

        public DynamicAttributeElement(MaterialAttributeKey key) {
            this.key = Objects.requireNonNull(key);
        }
    }

}
