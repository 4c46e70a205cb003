/* Stand-in for the outside platform: a list of records, such as the rows of an entry or a query result. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
