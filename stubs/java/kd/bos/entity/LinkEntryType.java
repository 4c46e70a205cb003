/*
 * Stand-in for the outside platform (loaded by name): the type of a link entry, the rows recording which source
 * bills a bill was made from.
 */
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name, String alias, String dbRouteKey) {
        super(name, alias, dbRouteKey);
    }
}
