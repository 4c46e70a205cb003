/*
 * Stand-in for the outside platform (loaded by name): the entity metadata, read once per entity from its
 * definition file {@code metadata/<entity>.entity.json} on the class path (the project's own entities in
 * src/main/resources, business ones from the user; tests keep theirs in src/test/resources). A definition:
 *
 *   {"name": "test_archive_bill", "table": "t_test_archive_bill", "dbRouteKey": "base",
 *    "primaryKey": {"name": "id", "column": "fid", "type": "long"},
 *    "fields": [{"name": "billno", "column": "fbillno", "type": "string"},
 *               {"name": "remark2", "column": "fremark2", "type": "string", "tableGroup": "a"},
 *               {"name": "tags", "type": "mulbasedata", "table": "t_bill_tags",
 *                "primaryKey": {"name": "pkid", "column": "fpkid", "type": "long"},
 *                "fields": [{"name": "fbasedataid", "column": "fbasedataid", "type": "long"}]}],
 *    "entries": [{"name": "entryentity", "table": "t_test_archive_bill_e", "parentKey": "fid",
 *                 "primaryKey": {"name": "id", "column": "fentryid", "type": "long"},
 *                 "fields": [...], "entries": [...]},
 *                {"name": "billhead_lk", "table": "t_bill_lk", "link": true, ...}],
 *    "linkSet": {"trackerTable": "t_bill_tc", "wbSnapTable": "t_bill_wb"}}
 *
 * Field types: string, long, int, decimal, datetime, boolean, localestring (a text kept in one column), and
 * basedata: a reference to a record of the entity named by "entity", whose primary key the column holds. "tableGroup" puts the column in the extra table
 * {@code <table>_<group>}. An entry's rows carry the parent's primary key column ("parentKey", which may be left
 * out and can't be another column); "link": true makes a link entry. A "mulbasedata" field keeps its selections
 * in its own table, also linked by the parent's primary key column. "linkSet" is optional.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.EntityNotExistsException;

public final class EntityMetadataCache {
    private static final String FOLDER = "metadata/";
    private static final String SUFFIX = ".entity.json";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, Definition> DEFINITIONS = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** The type of an entity; EntityNotExistsException when it has no definition. */
    public static DynamicObjectType getDataEntityType(String entityName) {
        return definition(entityName).type;
    }

    /** The link set of an entity, or null when it has none. */
    public static LinkSetElement getLinkSet(String entityName) {
        return definition(entityName).linkSet;
    }

    private static Definition definition(String entityName) {
        return DEFINITIONS.computeIfAbsent(entityName, EntityMetadataCache::read);
    }

    private static final class Definition {
        final DynamicObjectType type;
        final LinkSetElement linkSet;

        Definition(DynamicObjectType type, LinkSetElement linkSet) {
            this.type = type;
            this.linkSet = linkSet;
        }
    }

    private static Definition read(String entityName) {
        String resource = FOLDER + entityName + SUFFIX;
        JsonNode root;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new EntityNotExistsException("Entity " + entityName + " does not exist: no " + resource
                        + " on the class path");
            }
            root = MAPPER.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(resource + " can't be read", e);
        }
        DynamicObjectType type = new DynamicObjectType(text(root, "name", resource), text(root, "table", resource),
                text(root, "dbRouteKey", resource));
        fill(type, root, resource);
        LinkSetElement linkSet = null;
        JsonNode ls = root.get("linkSet");
        if (ls != null && !ls.isNull()) {
            linkSet = new LinkSetElement(ls.path("trackerTable").asText(null), ls.path("wbSnapTable").asText(null));
        }
        return new Definition(type, linkSet);
    }

    /** Primary key, fields and entries of one level. */
    private static void fill(DynamicObjectType type, JsonNode node, String resource) {
        type.setPrimaryKey(simple(required(node, "primaryKey", resource), resource));
        for (JsonNode field : node.path("fields")) {
            if ("mulbasedata".equals(field.path("type").asText())) {
                DynamicObjectType item = new DynamicObjectType(text(field, "name", resource),
                        text(field, "table", resource), type.getDBRouteKey());
                item.setParent(type);
                fill(item, field, resource);
                type.addProperty(new MulBasedataProp(item.getName(), item));
            } else if ("basedata".equals(field.path("type").asText())) {
                type.addProperty(new DynamicComplexProperty(text(field, "name", resource),
                        text(field, "column", resource), text(field, "entity", resource)));
            } else {
                type.addProperty(simple(field, resource));
            }
        }
        for (JsonNode entry : node.path("entries")) {
            String name = text(entry, "name", resource);
            String table = text(entry, "table", resource);
            EntryType entryType = entry.path("link").asBoolean(false)
                    ? new LinkEntryType(name, table, type.getDBRouteKey())
                    : new EntryType(name, table, type.getDBRouteKey());
            entryType.setParent(type);
            String parentPk = type.getPrimaryKey().getAlias();
            String parentKey = entry.path("parentKey").asText(parentPk);
            if (!parentKey.equalsIgnoreCase(parentPk)) {
                throw new IllegalStateException(resource + ": entry " + name + " has parentKey " + parentKey
                        + ", but entry rows are linked by the parent's primary key column " + parentPk);
            }
            fill(entryType, entry, resource);
            type.addProperty(new DynamicCollectionProperty(name, entryType));
        }
    }

    private static DynamicSimpleProperty simple(JsonNode field, String resource) {
        JsonNode group = field.get("tableGroup");
        return new DynamicSimpleProperty(text(field, "name", resource), text(field, "column", resource),
                javaType(text(field, "type", resource), resource),
                group == null || group.isNull() ? null : group.asText());
    }

    private static Class<?> javaType(String type, String resource) {
        switch (type) {
            case "string":
                return String.class;
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "datetime":
                return Date.class;
            case "boolean":
                return Boolean.class;
            case "localestring":
                return LocaleString.class;
            default:
                throw new IllegalStateException(resource + ": unknown field type " + type);
        }
    }

    private static JsonNode required(JsonNode node, String key, String resource) {
        JsonNode value = node.get(key);
        if (value == null || value.isNull()) {
            throw new IllegalStateException(resource + ": \"" + key + "\" is missing in " + node);
        }
        return value;
    }

    private static String text(JsonNode node, String key, String resource) {
        return required(node, key, resource).asText();
    }
}
