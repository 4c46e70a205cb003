/*
 * Pairs a field name, lowercased on construction, with a value to form one equality condition for
 * archive-route lookups.
 */
package kd.bos.archive.route.index;

public class ArchiveRouteCondition {

  final String field;

  final Object value;

  public ArchiveRouteCondition(final String field, final Object value) {
    this.field = field.toLowerCase();
    this.value = value;
  }

  public String toString() {
    return this.field + ' ' + this.value;
  }
}
