/*
 * Finds which archive routes hold rows of a table that match field-value conditions, by querying
 * that table's archive primary-key index table. It returns an empty list when account archiving is
 * off, the table has no index config, fields or index table, no conditions are given, or none of
 * them names an indexed field. Conditions on fields that are not indexed are dropped, and the rest
 * are joined with "and" as bound parameters. When exactly one route comes back and isMapRoute is
 * set, the route key of dbRoute is mapped to that route.
 */
package kd.bos.archive.route.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.config.AccountEnable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.DBArchiveManager;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.orm.util.CollectionUtils;

public final class ArchiveRouteIndex {

  public static List<String> getArchiveRoute(DBRoute dbRoute, String tableName,
      boolean isMapRoute, ArchiveRouteCondition... conditions) {
    List<String> emptyList = new ArrayList<>();
    if (!AccountEnable.isAccountEnable()) {
      return emptyList;
    }
    DBArchiveRuntime.get().loadArchiveIndexConfigs(false);
    ArchiveIndexConfig config = DBArchiveManager.get().getArchiveConfigProvider()
        .getIndexConfig(tableName);
    if (config == null || config.getIndexFields() == null || !config .isIndexTbExists()) {
      return emptyList;
    }
    if (conditions.length == 0) {
      return emptyList;
    }
    // 筛选使用到的条件
    List<ArchiveRouteCondition> availableCondition = new ArrayList<>(8);
    List<String> indexFieldList = Arrays.asList(config.getIndexFields());
    for (ArchiveRouteCondition condition : conditions) {
      // Condition fields are already lowercased, so a match needs the index field to be listed in
      // lower case.
      if (indexFieldList.contains(condition.field)) {
        availableCondition.add(condition);
      }
    }
    // 没有命中索引字段的条件时直接返回
    if (CollectionUtils.isEmpty(availableCondition)) {
      return emptyList;
    }
    StringBuilder sql = new StringBuilder();
    sql.append("select distinct(farchiveroute) from ")
        .append(ArchiveName.of(tableName).getArchivePkTable()).append(" where ");
    List<Object> params = new ArrayList<>(availableCondition.size());
    for (int i = 0; i < availableCondition.size(); i++) {
      // Only the field name goes into the SQL text; values are bound. For example, fbillno="A" and
      // fid=5 give "where fbillno = ?  and fid = ? " with params ["A", 5].
      sql.append(availableCondition.get(i).field).append(" = ? ");
      params.add(availableCondition.get(i).value);
      if (i != availableCondition.size() - 1) {
        sql.append(" and ");
      }
    }
    List<String> archiveRoutes = DB .query(dbRoute, sql.toString(), params.toArray(), rs -> {
          List<String> ret = new ArrayList<>(1);
          while (rs.next()) {
            ret.add(rs.getString(1));
          }
          return ret;
        });
    archiveRoutes = archiveRoutes.stream().distinct().collect(
        Collectors.toList());
    // Two or more routes, or none, leave the mapping untouched.
    if (archiveRoutes.size() == 1 && isMapRoute) {
      ArchiveRoute.mapRoute(dbRoute.getRouteKey(), archiveRoutes.get(0));
    }
    return archiveRoutes;
  }
}
